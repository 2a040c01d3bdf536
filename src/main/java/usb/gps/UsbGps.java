/*
 * Reads the phone's GPS fixes, shows time, latitude, longitude, accuracy and speed on screen, and
 * forwards each fix as a binary message over USB to an attached adapter matched by vendor and
 * product ID. onCreate registers the receivers and the location listener, then calls connectUsb,
 * which runs searchEndPoint to pick the device, interface and bulk endpoints, then setupUsbComm to
 * open the device or request permission. mUsbReceiver repeats setupUsbComm once permission is
 * granted, and each later fix calls gps_out_USB only after usbDeviceConnection exists. The USB
 * fields, the static coordinates, Date and Seb_ms are shared state between these callbacks, and
 * releaseUsb clears it and finishes the activity.
 */
package usb.gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

public class UsbGps extends Activity {
	String verzio = "Usb_Gps V_1.0";
    /**
     * Default coordinates used until the first fix; onLocationChanged overwrites both, and
     * gps_out_USB encodes whatever values they hold.
     */
    static double GPS_Lon_X21 = 21.61211;
    static double GPS_Lat_Y47 = 47.532185;
    /**
     * Time of the latest fix in milliseconds since the epoch, as returned by Location.getTime;
     * gps_out_USB reads its date fields from this value.
     */
    long Date;
    /**
     * Default speed until the first fix replaces it with Location.getSpeed.
     */
    double Seb_ms = 8.33;	// sebesség m/s
	TextView textTime,textAcuracy,usbStart,textSeb,rm_info;
	TextView textLongitude;
	TextView textLatEOV,textLatitude,textLonEOV;
	/**
	 * Set by searchEndPoint or by the attach receiver, and cleared by releaseUsb; a non-null value
	 * marks a matched device even before it is opened.
	 */
	UsbDevice deviceFound = null;
	UsbInterface usbInterfaceFound = null;
	UsbEndpoint endpointIn = null;
	UsbEndpoint endpointOut = null;
	Button textinfo;
	/**
	 * Action string carried by mPermissionIntent; the filter built in onCreate uses the same
	 * string, so the permission result reaches mUsbReceiver.
	 */
	String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	UsbDeviceConnection usbDeviceConnection;
	/**
	 * Set only after claimInterface succeeds, so releaseUsb releases only an interface that was
	 * actually claimed.
	 */
	UsbInterface usbInterface;
	PendingIntent mPermissionIntent;
	LocationManager locManager;
	NotificationManager notiUSB = null;
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.usb_gps);
        // Blocks the main thread for two seconds before any view is looked up.
        SystemClock.sleep(2000);	// késleltetés
        
		textLatitude = (TextView) findViewById(R.id.textLatitude);
		textLongitude = (TextView) findViewById(R.id.textLongitude);
	    textAcuracy = (TextView) findViewById(R.id.textAcuracy);
		textTime = (TextView) findViewById(R.id.textTime);
 		textSeb = (TextView) findViewById(R.id.textSeb);
		usbStart = (TextView) findViewById(R.id.usb_start);		
		textinfo = (Button) findViewById(R.id.textinfo);
		rm_info = (TextView) findViewById(R.id.rm_info);
        rm_info.setText(Html.fromHtml("Android(GPS) eszköz + OTG kábel + USB kábel + Roadmaster készülék = Burkolátállapot felvétel<br/>" +
        								"<br/><b><font color=red>Felvétel közben ne telefonálj, mert akkor nem ad GPS jelet!"));
		// USB
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
	    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
	    registerReceiver(mUsbReceiver, filter); 
	    // The detach filter is registered once here, while the attach filter is registered by
	    // connectUsb; both go to the same receiver.
	    registerReceiver(mUsbDeviceReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
	      
	    locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		notiUSB = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A minimum time and distance of zero ask for every GPS fix, so gps_out_USB can run on
		// each update.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locListener);
		// A képernyő bekapcsolva marad
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must come after mPermissionIntent and notiUSB are set, because connectUsb and
		// setupUsbComm use both.
		connectUsb();
	    
		textinfo.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		AlertDialog.Builder alertDialog = new AlertDialog.Builder(UsbGps.this);
				alertDialog.setTitle(verzio);
				alertDialog.setIcon(R.drawable.metz_logo);
				alertDialog.setMessage(Html.fromHtml("ROADMASTER készülék<br/>USB-GPS vezérlésének ingyenes alkalmazása"));
				alertDialog.setNegativeButton(Html.fromHtml("<big>Rendben"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}});            		
				alertDialog.show();
        	}
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        locManager.removeUpdates(locListener);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // USB teardown and removing the notification happen only when a device was matched;
        // releaseUsb also unregisters both receivers.
        if (deviceFound != null) {
        	releaseUsb(); 
        	notiUSB.cancel(0);
        }
    }	
    
    /**
     * USB kapcsolat ellenőrzése
     */
    private void connectUsb() {
        // Indítsd el a USB csatlakoztatás figyelése
        registerReceiver(mUsbDeviceReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    	// A USB felismerése    
        searchEndPoint();
        
        // Reached only when searchEndPoint found an interface with a bulk IN and a bulk OUT
        // endpoint; otherwise the screen and notification stay unchanged.
        if (usbInterfaceFound != null) {
        	setupUsbComm();
			usbStart.setText("Roadmaster csatlakozva");
	        usbStart.setTextColor(Color.CYAN);
	        
			// Notification ID 0 matches the cancel(0) in onDestroy, and FLAG_NO_CLEAR keeps a
			// clear-all action from removing it; tapping it reopens this activity.
			Notification notify = new Notification(R.drawable.ic_launcher,"USB-GPS Roadmaster",0);
			CharSequence title = "Roadmaster csatlakozva";
			CharSequence details = "Megtekintés";
			Intent intent1 = new Intent(this,UsbGps.class);
			PendingIntent pending = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
			notify.setLatestEventInfo(this,title,details,pending);
			notify.flags = Notification.FLAG_NO_CLEAR;
			notiUSB.notify(0,notify);	        
        }  
    }    
 
    /**
	 ** USB kapcsolat lezárása
	 **/
	private void releaseUsb() {
	    // The interface is released before the connection is closed, and each reference is nulled,
	    // so calling this a second time skips the USB calls.
	    if (usbDeviceConnection != null) {
	    	if (usbInterface != null) {
	    		usbDeviceConnection.releaseInterface(usbInterface);
	    		usbInterface = null;
	    	}
	    	usbDeviceConnection.close();
	    	usbDeviceConnection = null;
	    } 
	    deviceFound = null;
	    usbInterfaceFound = null;
	    endpointIn = null;
	    endpointOut = null;
	    unregisterReceiver(mUsbReceiver);
	    unregisterReceiver(mUsbDeviceReceiver);
	    finish();
	}
	
	/**
	 ** Access to USB device
	 ** 1027: Vendor ID for FTDI
 	 ** 24577: Product ID for FT232BM/FT232BL
 	 **/
	private void searchEndPoint() {
		// Az azonosított interface és az endpoint törlése
		usbInterfaceFound = null;
		// Clearing the endpoints first means a device with no suitable interface leaves all three
		// null, and connectUsb then skips setup.
		endpointIn = null;
		endpointOut = null;
		
		// Keresd a USB eszközt a Vendor ID és Product ID alapján 
		if (deviceFound == null) {
			// The device list is scanned only when no device was taken from an attach intent.
			UsbManager manager = (UsbManager)getSystemService(Context.USB_SERVICE);
		    HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		    while(deviceIterator.hasNext()){
			    UsbDevice device = deviceIterator.next();
		    	// No loop break, so when several devices share these IDs the last one iterated
		    	// wins.
		    	if (device.getVendorId() == 1027 && device.getProductId() == 24577) { 
		    		deviceFound = device;
		    	}
		    }
		}
		
		if (deviceFound != null){	
			// Interface és azon belül az endpoint keresése.		
			for (int i = 0; i < deviceFound.getInterfaceCount(); i++) {
				UsbInterface usbif = deviceFound.getInterface(i); 
				
				UsbEndpoint tOut = null;
				UsbEndpoint tIn = null;
							
				int tEndpointCnt = usbif.getEndpointCount(); 
				// Interfaces with fewer than two endpoints cannot hold both a bulk IN and a bulk
				// OUT endpoint and are skipped.
				if (tEndpointCnt >= 2){
					for (int j = 0; j < tEndpointCnt; j++) {
						if (usbif.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (usbif.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {  
								tOut = usbif.getEndpoint(j);
							} else if (usbif.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
								tIn = usbif.getEndpoint(j);
							}
						}
					}
					// Later qualifying interfaces overwrite earlier ones, so the last interface
					// with both bulk directions is used.
					if (tOut != null && tIn != null){
						usbInterfaceFound = usbif;
						endpointOut = tOut;
						endpointIn = tIn;
					}
				} // if (tEndpointCnt >= 2)
			} // for
		} // if (null != deviceFound)					
	}
	
 	/**
	 ** Setup of USB communication
	 ** Baud rate: 9600
	 **/
	private boolean setupUsbComm()
	{
		boolean success = false;
		
		// Require permission
		UsbManager manager = (UsbManager)getSystemService(Context.USB_SERVICE);
		// Without permission, openDevice cannot be used, so a request is sent instead. The
		// connection stays null until mUsbReceiver gets the grant and calls this again.
		boolean permitToRead = manager.hasPermission(deviceFound);
		if (permitToRead) {
		    // openDevice can return null, in which case no interface is claimed and
		    // usbDeviceConnection stays null, which keeps gps_out_USB from running.
		    usbDeviceConnection = manager.openDevice(deviceFound);
		    if (usbDeviceConnection != null) {
		    	// Passing true asks Android to detach any kernel driver bound to the interface
		    	// before claiming it.
		    	usbDeviceConnection.claimInterface(usbInterfaceFound, true);
		    	usbInterface = usbInterfaceFound;
		    	usbDeviceConnection.controlTransfer(0x21, 0x22, 0, 0, null, 0, 0);
		    	// Setup the baud rate
		    	usbDeviceConnection.controlTransfer(0x40, 3, 16696, 0, null, 0, 0);
		    }
		} else {
			manager.requestPermission(deviceFound, mPermissionIntent);		
		}
		return success;
	}
	
    // GPS figyelő
	private LocationListener locListener = new LocationListener() {
		// Mikor változik a pozíció
		public void onLocationChanged(Location location) {
		// Itt történik az adat kiíratás
            Date = location.getTime();
            // The pattern is applied in the device's default time zone, so the shown time is local
            // time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fixTime = sdf.format(Date);
            textTime.setText(fixTime);
            
            GPS_Lon_X21 = location.getLongitude();	// Hosszúsági koordináta  
            GPS_Lat_Y47 = location.getLatitude();	// Szélességi koordináta
            // Six decimal places; for example the default latitude shows as 47.532185.
            NumberFormat gpsformat = new DecimalFormat("#.000000");
	        String LAT = gpsformat.format(GPS_Lat_Y47);
	        String LON = gpsformat.format(GPS_Lon_X21);
            textLatitude.setText(LAT);
			textLongitude.setText(LON);
            // The cast truncates the accuracy radius to whole meters.
            int accuracy = (int)location.getAccuracy();
            textAcuracy.setText(String.valueOf(accuracy));
            
            // Sebesség kiolvasása
			Seb_ms = location.getSpeed();
			// Truncating cast: the default 8.33 m/s gives 29.988, shown as 29 km/h.
			textSeb.setText(String.valueOf((int)(Seb_ms * 3.6))); // Sebesség m/s-ból km/h-ra
			
			// Üzenet küldés USB GPS
			if (deviceFound != null && usbDeviceConnection != null){
				gps_out_USB();
			}
		}
        // Ha kikapcsol
		public void onProviderDisabled(String provider) {
			AlertDialog.Builder ab = new AlertDialog.Builder(UsbGps.this);
			ab.setTitle("Belső GPS kikapcsolva");
			ab.setIcon(R.drawable.iranytu);
			ab.setMessage(Html.fromHtml("Bekapcsoljam?<br/>(Külső GPS vevőnél nem kell)"));
			ab.setPositiveButton("Igen",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opens the system location settings screen through its action string.
					Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					startActivity(i);
				}});
			ab.setNegativeButton("Nem",null);
			ab.show();		
		}
		// Ha bekapcsol
		public void onProviderEnabled(String provider) {}
		// Szolgáltatás állapotának változása
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	/**
	 ** Kérelem a hozzáférésre a USB
	 **/
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
			// A denied request does nothing here, so the connection stays null and no fixes are
			// sent.
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				setupUsbComm();
			}
		}
    };
    
    /**
	 **  USB bedugása kihúzása
	 **/
    private final BroadcastReceiver mUsbDeviceReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// The attached device is taken from the intent if it has the FTDI IDs, so
				// searchEndPoint skips the device list scan.
				UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Attach events for other devices are ignored; a match reruns the whole connect
				// path with deviceFound already set.
				if (device.getVendorId() == 1027 && device.getProductId() == 24577) {
					deviceFound = device;
					connectUsb();
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			    // Only detaching the device in use ends the activity; other devices are ignored.
			    if (device != null && device.equals(deviceFound)) {
			    	finish(); 
			    	onDestroy();
			    }
			}
    	}
    };  
    
    /**
	 ** GPS adatok kiküldése USB-n
	 **/
	public void gps_out_USB(){
		// 16 bit célparancs	
		int tCmdOut = 0xA0A2;
		// Fifteen-byte header; bytes 2 and 5 to 14 keep Java's default zero.
		byte[] bytesOut2 = new byte[15];
		bytesOut2[0]=(byte)(tCmdOut >> 8);	// 0xA0
		bytesOut2[1]=(byte)tCmdOut;			// 0xA2
		bytesOut2[3]=91;
		bytesOut2[4]=41;
		usbDeviceConnection.bulkTransfer(endpointOut, bytesOut2, bytesOut2.length, 0);
		
		// Üzenet 1 WORD évszám
		// Dátum
		long Time_SYS = Date;
		SimpleDateFormat YYYY = new SimpleDateFormat("yyyy");
		// The year is split on its three hex digits: the first digit becomes the high byte and the
		// last two the low byte, which equals year >> 8 and year & 0xFF for years 256 to 4095.
		String evhex = Integer.toHexString(Integer.parseInt(YYYY.format(Time_SYS)));
		String evhex1 = evhex.substring(0 , 1);
		int evx1 = Integer.parseInt(evhex1,16);
		String evhex2 = evhex.substring(1 , 3);
		int evx2 = Integer.parseInt(evhex2,16);
        SimpleDateFormat MM = new SimpleDateFormat("MM");
        // Month, day, hour and minute each fit in one byte; seconds are not sent.
        long HO_t = Long.parseLong(MM.format(Time_SYS));
        SimpleDateFormat dd = new SimpleDateFormat("dd");
        long NAP_t = Long.parseLong(dd.format(Time_SYS));
        SimpleDateFormat HH = new SimpleDateFormat("HH");
        long ORA_t = Long.parseLong(HH.format(Time_SYS));
        SimpleDateFormat mm = new SimpleDateFormat("mm");
        long MIN_t = Long.parseLong(mm.format(Time_SYS));

        byte[] bytesOut3 = new byte[6];
        bytesOut3[0]=(byte)evx1;
        bytesOut3[1]=(byte)evx2;
        bytesOut3[2]=(byte)HO_t;
        bytesOut3[3]=(byte)NAP_t;
        bytesOut3[4]=(byte)ORA_t;
        bytesOut3[5]=(byte)MIN_t;
		usbDeviceConnection.bulkTransfer(endpointOut, bytesOut3, bytesOut3.length, 0);
		
		// 6 nulla byte
		byte[] bytesOut4 = new byte[6];
		usbDeviceConnection.bulkTransfer(endpointOut, bytesOut4, bytesOut4.length, 0);
		
		// GPS hosszúsági koordináta
        String Lone = Integer.toHexString((int)(GPS_Lon_X21*10000000));
		String ho1 = Lone.substring(0 , 1);
        int hox1 = Integer.parseInt(ho1, 16);
		String ho2 = Lone.substring(1 , 3);
        int hox2 = Integer.parseInt(ho2, 16);
		String ho3 = Lone.substring(3 , 5);
        int hox3 = Integer.parseInt(ho3, 16);
		String ho4 = Lone.substring(5 , 7);
        int hox4 = Integer.parseInt(ho4, 16);
        		
        // GPS szélességi koordináta
        String Lane = Integer.toHexString((int)(GPS_Lat_Y47*10000000));
		String ha1 = Lane.substring(0 , 2);
        int hax1 = Integer.parseInt(ha1, 16);
		String ha2 = Lane.substring(2 , 4);
        int hax2 = Integer.parseInt(ha2, 16);
		String ha3 = Lane.substring(4 , 6);
        int hax3 = Integer.parseInt(ha3, 16);
		String ha4 = Lane.substring(6 , 8);
        int hax4 = Integer.parseInt(ha4, 16);
        
        // Szélességi, majd hosszúsági koordináta
        byte[] bytesOut5 = new byte[8];
        bytesOut5[0]=(byte)hax1;
        bytesOut5[1]=(byte)hax2;
        bytesOut5[2]=(byte)hax3;
        bytesOut5[3]=(byte)hax4;
        bytesOut5[4]=(byte)hox1;
        bytesOut5[5]=(byte)hox2;
        bytesOut5[6]=(byte)hox3;
     	bytesOut5[7]=(byte)hox4;
        
		usbDeviceConnection.bulkTransfer(endpointOut, bytesOut5, bytesOut5.length, 0);
		
		// 9 nulla byte
        byte[] bytesOut = new byte[9];
		usbDeviceConnection.bulkTransfer(endpointOut, bytesOut, bytesOut.length, 0);
		
		// WORD sebesség (cm/s)
		byte[] bytesOut0 = new byte[2];
		
		// Speed in cm/s as a big-endian word; up to 255 it goes in the low byte with a zero high
		// byte. Above that the split expects three hex digits, up to 4095: the default 8.33 m/s
		// gives 833 = "341", sent as 3 and 65, and 3*256+65 = 833.
		int Sebi = (int)(Seb_ms*100);
		int sebx1 = 0;
		int sebx2 = Sebi;
		
		if (Sebi > 255 ) {
			String Seb = Integer.toHexString(Sebi);	
			String seb1 = Seb.substring(0 , 1);
        	sebx1 = Integer.parseInt(seb1,16);
			String seb2 = Seb.substring(1 , 3);
			sebx2 = Integer.parseInt(seb2,16);
		}
		
        bytesOut0[0]=(byte)sebx1;
        bytesOut0[1]=(byte)sebx2;
		// Last of six bulk transfers per fix: 15+6+6+8+9+2 = 46 bytes in all.
		usbDeviceConnection.bulkTransfer(endpointOut, bytesOut0, bytesOut0.length, 0);
	}
}
