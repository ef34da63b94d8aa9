/*
 * Lists nearby Bluetooth devices found by a background InquiryTask. Once the user picks one, it
 * searches that device for one service and reports the connection URL, an error or a cancellation
 * to the midlet. The task thread and the UI share devices, deviceNames and unnamedDevices under
 * the deviceNames monitor, while a private lock object passes control between run and the
 * discovery callbacks. Rows are the named devices, then the unnamed ones shown as "Computer", then
 * "Search Again..." while searching is true. The last chosen named device is kept in the
 * "lastdevice" record store and can be listed first on the next start.
 */
package unnamed;

import com.quarevo.AbstractMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class DeviceSearchScreen extends MenuList {

	public AbstractMIDlet midlet = null;

	/**
	 * Devices whose friendly name is not yet known. They follow the named rows, and run retries
	 * their names after each inquiry.
	 */
	public Vector unnamedDevices = new Vector();
	/**
	 * Runs parallel to deviceNames: one index describes one device in both, so both are appended
	 * together under the deviceNames monitor.
	 */
	public Vector devices        = new Vector();
	public Vector deviceNames    = new Vector();
	private Timer refreshTimer          = null;
	private boolean searchStopped       = false;
	private InquiryTask   searchTask    = null;
	/**
	 * True while run waits for the user's choice. It adds the trailing "Search Again..." row and
	 * lets keys reach the list.
	 */
	public  boolean       searching     = false;
	/**
	 * Marks row 0 as the stored last device, drawn in another colour until discovery reports that
	 * device again.
	 */
	public boolean        firstDeviceSelected = false;
	private Spinner       indicator     = null;
	
	// methods for MenuList
	public void showNotify() {
		super.showNotify();
	}
	
	public void hideNotify() {
		// cancel progress bar timer
		stopRefresh();

		super.hideNotify();
	}
	
	// periodic repaint while searching
	public void startRefresh() {
		TimerTask updateTask = new TimerTask() {
			public final void run() {
				repaintBody();
			}
		};
		// Cancelling the old timer first keeps at most one repaint timer. Repaints start 200 ms
		// after the call and repeat every 300 ms.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		refreshTimer = new Timer();
		refreshTimer.schedule(updateTask, 200, 300);
	}
	
	public void stopRefresh() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	/**
	 * With wait true, the caller blocks until run finishes or 5 seconds pass.
	 */
	public void cancelSearch(boolean wait) {
		setRightLabel("");
		setLeftLabel("");
		searchTask.cancel(wait);
		searchStopped = true;
	}
	
	/**
	 * The search thread starts at once. If the stored device and its name both read back, it is
	 * added as a named row with no radio lookup.
	 */
	public DeviceSearchScreen(AbstractMIDlet midlet)  throws Throwable {
		super();
		indicator = new Spinner(0);
		searching = false;
		
		this.midlet = midlet;
		RemoteDevice defaultDevice  = null;
		String oldDeviceName  = null;

		setRightLabel("Cancel");

		// not on Siemens
		if (PlatformDetector.detectPlatform() != 4) {
			defaultDevice = readLastDevice();
			oldDeviceName  = readLastDeviceName();
			if (defaultDevice != null && oldDeviceName != null) {
				firstDeviceSelected = true;
				addDevice(defaultDevice, oldDeviceName, false);	        	
			}
	    }	
		
		searchTask = new InquiryTask();
		
        new Thread(searchTask).start();
	}
	
	public void onKeyPressed(int code) {
		// Keys reach the list only when it has something to select; while the spinner shows they
		// are dropped.
		if (deviceNames.size() > 0 || unnamedDevices.size() > 0 || searching) {
			super.onKeyPressed(code);
		}
	}
	public void onKeyRepeated(int code) {
		if (deviceNames.size() > 0 || unnamedDevices.size() > 0 || searching) {
			super.onKeyRepeated(code);
		}
	}
	public void onKeyReleased(int code) {
		switch (code) {
			// soft keys stop the search
			case -10003:
			case -10001:
				if (!searchStopped)
					cancelSearch(false);
				break;
			default:
				if (deviceNames.size() > 0 || unnamedDevices.size() > 0 || searching) {
					super.onKeyReleased(code);
				}
				break;
		}
	}
	
	public void paintContent(Graphics g) {
		// While nothing is listed and no choice is offered, each timer repaint advances the
		// spinner one frame. Once content exists, the timer stops and the list is drawn.
		if (deviceNames.size() + unnamedDevices.size() == 0 && !searching) {
			indicator.drawNextFrame(g, originX + width / 2, headerHeight + areaHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			stopRefresh();
			super.paintContent(g);
		}
	}
	
	public void drawItemText(Graphics g, int index, String text, int x, int y, int w, int h) {
		synchronized (deviceNames) {
			int oldColor = g.getColor();
			
			// Only row 0 can be highlighted, and only while it is still the stored device. The
			// colour is restored so later rows draw normally.
			if (index == 0 && index < deviceNames.size() && firstDeviceSelected) {
				g.setColor(getColor(4));
			}
			
			super.drawItemText(g, index, text, x, y, w, h);
			g.setColor(oldColor);
		}
	}
	
	public int getItemType(int index) {
		return 0;
	}
 
	public int getItemId(int index) {
		return 0;
	}
	
	public int getItemCount() {
		synchronized (deviceNames) {
			int count = deviceNames.size() + unnamedDevices.size();
			if (searching) count++;
			return count;
		}
	}
	/**
	 * Rows below deviceNames.size() are named devices and are also saved as the last device. The
	 * next rows are unnamed devices offset by that size: with 2 named, row 3 is unnamed index 1.
	 * The final row passes null, which wakes run for another inquiry.
	 */
	public void onItemActivated(int index) {
		if (index < deviceNames.size()) {
			searchTask.selectDeviceForConnect((RemoteDevice)devices.elementAt(index));
			saveLastDevice(index);
		} else if (index - deviceNames.size() < unnamedDevices.size()) {
			searchTask.selectDeviceForConnect((RemoteDevice)unnamedDevices.elementAt(index - deviceNames.size()));
		} else {
			searchTask.selectDeviceForConnect(null);

			setSelected(0);
			ScrollableScreen.repaintScreen();
		}
	}
	/**
	 * The left soft key reads "Connect" on a device row and "Search" on the trailing row. It is
	 * blank when nothing is selectable.
	 */
	public void onSelectionChanged(int index) {
		if (index < deviceNames.size() + unnamedDevices.size())
			setLeftLabel("Connect");
		else if(searching)
			setLeftLabel("Search");
		else 
			setLeftLabel("");
	}
	public String getItemText(int index) {
		synchronized (deviceNames) {
			if (index < deviceNames.size()) {
				return (String)deviceNames.elementAt(index);
			} else if (index < deviceNames.size() + unnamedDevices.size()) {
				return "Computer";
			} else {
				return "Search Again...";
			}
		}
	}
	
	/**
	 * Returns true when the device ends up listed under a name, whether already or now. It returns
	 * false when the device stays among, or joins, the unnamed devices.
	 */
	public boolean addDevice(RemoteDevice info, String name, boolean newDevice) {
		boolean result = false;
		synchronized (deviceNames) {
			for (int i = 0; i < devices.size(); i++) {
				RemoteDevice d = (RemoteDevice)devices.elementAt(i);
				// A match at row 0 drops the stored-device highlight.
				if (info.equals(d)) {
					if (i == 0)
						firstDeviceSelected = false;

					repaintBody();
					return true;
				}
			}
		}
		if (name == null) {
			try {
				// The boolean decides whether the device is asked again rather than a cached name
				// being used. An IOException leaves the name null.
				name  = info.getFriendlyName(newDevice);
			} catch (IOException ex) { ex.printStackTrace(); }
		}

		try { 
			// Cuts the name at its first zero byte and decodes the rest as UTF-8, keeping the
			// result only if shorter: "PC\0junk" becomes "PC". A null name throws here, is caught,
			// and stays null.
			byte[] tmpBuf = name.getBytes();
			int i;
			for (i = 0; i < tmpBuf.length; i++) {
				if (tmpBuf[i] == 0) break;
			}
				   
			String decoded = new String(tmpBuf, 0, i, "UTF-8");
			if (decoded.length() < name.length())
				name = decoded;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//added if not resolvable
		if (name == null && newDevice) {
			name = "Anonymous device";
		}
		
		synchronized (deviceNames) {
			// A nameless device is added to unnamedDevices only once, so the resolve pass in run
			// never duplicates it.
			if (name != null) {
				devices.addElement(info);
				deviceNames.addElement(name);
				result = true;
			} else if (!newDevice) {
				boolean found = false;
				for (int i = 0; i < unnamedDevices.size(); i++) {
					RemoteDevice d = (RemoteDevice)unnamedDevices.elementAt(i);
					if (info.equals(d)) {
						found = true;
						break;
					}
				}
				if (!found) {
					unnamedDevices.addElement(info);
				}
			}		
			if (result && devices.size() == 1) {
			}
			repaintBody();
			onSelectionChanged(selected);
			return result;
		}
	}
	
	/**
	 * Record 1 holds the name, then the address, both as UTF strings; only the address is used
	 * here. Any missing store, missing record or read error gives null. RemoteDevice's address
	 * constructor is protected, hence the empty anonymous subclass.
	 */
	private RemoteDevice readLastDevice() {
		RecordStore store = null;
		RemoteDevice result = null;
		try {
			store = RecordStore.openRecordStore("lastdevice", false);
			byte[] bytes = store.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length));
			in.readUTF(); 				// Read, but ignore device name
			String bluetoothAddress = in.readUTF();
			RemoteDevice device = new RemoteDevice(bluetoothAddress) { };
			return device;
		} catch (Exception e) {
			return result;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static String readLastDeviceName() {
		RecordStore store = null;
		String result = null;
		try {
			store = RecordStore.openRecordStore("lastdevice", false);
			byte[] bytes = store.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length));
			result = in.readUTF();
			in.readUTF(); 				// Read, but ignore bluetooth address
			return result;
		} catch (Exception e) {
			return result;
		}
		finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Writes name then address, the layout both readers expect. In a new store, setRecord throws
	 * InvalidRecordIDException and addRecord creates the record, which RMS numbers 1 there. Other
	 * failures are ignored. The index must be a named row.
	 */
	private void saveLastDevice(int index) {
		RecordStore store = null;
		byte[] bytes = null;
		try {
			store = RecordStore.openRecordStore("lastdevice", true);
			ByteArrayOutputStream byteOut =  new ByteArrayOutputStream(128);    
			DataOutputStream out = new DataOutputStream(byteOut);
			
			RemoteDevice device = (RemoteDevice)devices.elementAt(index);
			String bluetoothAddress = device.getBluetoothAddress();			
			String deviceName = (String)deviceNames.elementAt(index);

			out.writeUTF(deviceName);
			out.writeUTF(bluetoothAddress);
			
			out.flush();
			out.close();	
			bytes = byteOut.toByteArray();
			if (bytes != null) {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (InvalidRecordIDException e) {
			try {
				if (bytes != null) {
					store.addRecord(bytes, 0, bytes.length);
				}
			} catch (Exception e0) {
			}
		} catch (Exception e) {
		}
		finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}	

	
	/**
	 * Runs the whole search on its own thread and receives the discovery callbacks, which may
	 * arrive on other threads. run waits on lock, and the callbacks or UI calls notify it.
	 */
	private final class InquiryTask implements Runnable, DiscoveryListener {
    	 
    	private LocalDevice localDevice = null;
    	private DiscoveryAgent discoveryAgent = null;
    	private boolean inquiryRunning = false;
    	/**
    	 * Id of the pending service search, or -1 when none is pending. The wait in run and both
    	 * service callbacks depend on this.
    	 */
    	private int searchTransId = -1;
    	private ServiceRecord serviceRecord = null;
    	private RemoteDevice selectedDevice = null;
    	private Object lock = new Object();
    	private boolean cancelled = false;
    	private String connectionUrl = null;
    	private String errorMessage = null;
    	private boolean finished = false;

    	public InquiryTask() {
    		super();
    	}
    	
    	/**
    	 * Holds the task's monitor while aborting discovery and waking run. wait(5000) releases
    	 * that monitor, so run's final block can set finished and notify it. A repeated call
    	 * returns at once.
    	 */
    	public synchronized void cancel(boolean wait) {
        	if (cancelled) return;
        	if (inquiryRunning) discoveryAgent.cancelInquiry(this);
        	if (searchTransId >= 0) discoveryAgent.cancelServiceSearch(searchTransId);
        	markCancelled();
        	if (wait && !finished) {
        		try {
        			wait(5000);
        		} catch (InterruptedException ex) { ex.printStackTrace(); }
        	}
       	}

    	/**
    	 * The choice is stored before discovery is aborted. If an inquiry was running, run keeps
    	 * waiting until inquiryCompleted clears inquiryRunning. Null means search again.
    	 */
    	public synchronized void selectDeviceForConnect(RemoteDevice device) {
    		selectedDevice = device;
    		if (inquiryRunning) discoveryAgent.cancelInquiry(this);
    		if (searchTransId >= 0) discoveryAgent.cancelServiceSearch(searchTransId);
    		synchronized (lock) {
    			lock.notifyAll();
    		}
    	}
    	
		private synchronized void markCancelled() {
			cancelled = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		}
		
    	/**
    	 * Gets the local device and may list known devices first. It then loops through inquiry,
    	 * name resolution and waiting for a choice, tries the service search up to 10 times, and
    	 * finally reports one outcome to the midlet. Failures become exceptions whose message is
    	 * passed on.
    	 */
    	public void run() {
    		try {        		        
        		startRefresh();	        		
        		searchTransId = -1;
        		setTitle("Preparing...");
        		
        		try {
        			localDevice = LocalDevice.getLocalDevice();
        		} catch (BluetoothStateException ex) {
        			ex.printStackTrace();
        			throw new Exception("Make sure Bluetooth is on.");
        		}
        		
        		discoveryAgent = localDevice.getDiscoveryAgent();
        		
        		// Siemens: list known devices first
        		if (PlatformDetector.detectPlatform() == 4) {    		
		    		try {
		    			// Devices the stack already knows are listed before any inquiry. Both
		    			// loops stop early once the user picks or cancels.
		    			RemoteDevice[] preknownDevices = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);
		    			RemoteDevice[] cachedDevices = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED);

		    			int len0 = 0;
		    			if (preknownDevices != null) len0 = preknownDevices.length;
		    			
		    			int len1 = 0;
		    			if (cachedDevices != null) len1 = cachedDevices.length;
		    		
		    			for (int j = 0; j < len0 && !cancelled && selectedDevice == null; j++) {
		    				if (preknownDevices[j] != null)
		    					addDevice(preknownDevices[j], null, false);
		    			}
		    			for (int j = 0; j < len1 && !cancelled && selectedDevice == null; j++) {
		    				if (cachedDevices[j] != null)
		    					addDevice(cachedDevices[j], null, false);
		    			}
		    		} catch (IllegalArgumentException ex) { ex.printStackTrace(); }
        		}
        		
        		do {
		    		if (selectedDevice == null && !cancelled) {
		        		// Inquiry
		        		startRefresh();
		                setTitle("Searching...");
		                setRightLabel("Cancel");
		                onSelectionChanged(selected);
		        		try {
		            		// Set before startInquiry, so discoveries and a completion that come
		            		// before it returns are kept; if the call throws, it is cleared, the wait
		            		// below is skipped and the loop moves straight on to name lookup.
		            		inquiryRunning = true;
		            		discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		            	} catch (BluetoothStateException ex) {
		            		inquiryRunning = false;
		            		ex.printStackTrace();
		            	}
		    		}
		        	// Blocks until inquiryCompleted clears the flag. A selection or cancel that
		        	// wakes it mid-inquiry shows "Waiting..." and keeps waiting.
		        	synchronized (lock) {
		        		while (inquiryRunning) {
		        			try {
		        				lock.wait();
		        			} catch (InterruptedException exc) { }
		        			if (inquiryRunning) setTitle("Waiting...");
		        		}
		        	}
		
		        	// Resolve "no name devices"
		        	int len = unnamedDevices.size();
		        	// Walks from last to first, so removeElementAt(j) never shifts an entry not
		        	// yet visited; with 3 unnamed devices the title counts 1/3, 2/3, 3/3.
		        	for (int j = len - 1; j >= 0 && selectedDevice == null && !cancelled; j--) {
		        		setTitle("Getting name " + Integer.toString(len - j) + "/" + Integer.toString(len));
		        		setRightLabel("Cancel");
		        		RemoteDevice info = (RemoteDevice)unnamedDevices.elementAt(j);
		        		if (addDevice(info, null, false))
		        			unnamedDevices.removeElementAt(j);
		        	}
		            
		    		if (selectedDevice == null && !cancelled) {
			            // The check below counts only named devices, so an inquiry that found only
			            // nameless ones ends with this error.
			            searching = true;
			        	// Wait for user to select device
			            if (devices.size() <= 0) {    	        		            		
			            	throw new Exception("No devices found. Is your computer discoverable?");        	
			            } else {
				            setTitle("Select a computer");
				            stopRefresh();
				            setRightLabel("Back");
							ScrollableScreen.repaintScreen();
							synchronized (lock) {
				        		try {
				        			// A choice or cancel made before this point is not waited for.
				        			if (selectedDevice == null && !cancelled) lock.wait();
				            	} catch (InterruptedException exc) { }
				        	}
			        		// If the wake-up came from "Search Again...", selectedDevice is still
			        		// null and the outer loop starts another inquiry.
			        		searching = false;
			            }
		    		}
        		} while (selectedDevice == null && !cancelled);

	        	// A terminated search, or a BluetoothStateException from searchServices, sets
	        	// neither URL nor error, so the loop retries. The 11th pass throws.
	        	int count = 0;		        	
	        	// Services Discovery
	        	while (!cancelled && connectionUrl == null && errorMessage == null) {
	        		count += 1;
	        		if (count > 10)
	        			throw new Exception("Make sure Bluetooth is on and Deskmote is launched on the computer.");

	        		AbstractMIDlet.instance.showProgress("Connecting...", "Finding");        			
	        		UUID[] list = new UUID[1];
	        		list[0] = new UUID("75b03cb99cfe11d789d8000a9578d116", false);    	    		
	        		
	        	    serviceRecord = null;
	        	    if (list[0] == null) throw new IllegalArgumentException("no UUID list)");
	        		try {    	       		            		        		
	                    // The id is stored under the lock that servicesDiscovered takes, so records
	                    // that arrive before searchServices returns are not dropped.
	                    synchronized (lock) {
	                        searchTransId = discoveryAgent.searchServices(null, list, selectedDevice, this);
	                    }
	        		} catch (BluetoothStateException ex) {
	        			ex.printStackTrace();
	        		} catch (IllegalArgumentException ex) {
	        			ex.printStackTrace();
	        			throw new Exception("Internal error when discovering services.");
	        		} catch (NullPointerException ex) {
	        			ex.printStackTrace();
	        			throw new Exception("Bluetooth stack error?");
	        		}
		        	synchronized (lock) {
		        		while (searchTransId >= 0 && !cancelled) {
		        			try {
		        				lock.wait();
		        			} catch (InterruptedException ex) { }
		        		}
		        	}
	        	}
    		} catch (Throwable ex) {
    			// A Throwable with no message leaves errorMessage null, so the report falls
    			// through to "Unexpected failure" unless a URL was set.
    			ex.printStackTrace();
    			errorMessage = ex.getMessage();
    		}
    		// Cancellation outranks an error, and an error outranks a URL. Clearing midlet means
    		// the outcome is reported once.
    		if (midlet != null) {
	    		if (cancelled)
	    			midlet.onConnectCancelled();
	    		else if (errorMessage != null)
	    			midlet.onConnectFailed(errorMessage);
	    		else if (connectionUrl != null)
	    			midlet.connectAfterInquiry(connectionUrl, localDevice.getBluetoothAddress());
	    		else 
	    			midlet.onConnectFailed("Unexpected failure");
	    		midlet = null;
    		}    		
			synchronized (this) {
				finished = true;
				notifyAll();
			}
    	}    	

        /**
         * Accepts devices only while the inquiry runs and nothing is cancelled. A class passes
         * when its major value is 1 or is 1 after shifting right by 8: 0x100 passes, 0x200 does
         * not.
         */
        public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        	if (!inquiryRunning) return;
        	if (cancelled) return;
        	int major = deviceClass.getMajorDeviceClass();
        	if ((major >> 8) != 1 && major != 1) {
        		return;
        	}
        	
        	// Already named: only the row 0 highlight may drop. Already unnamed: ignored. New
        	// devices are added unnamed, and their names are fetched after the inquiry.
        	synchronized (deviceNames) {
	            for(int i = 0; i < devices.size(); i++) {
	            	RemoteDevice d = (RemoteDevice)devices.elementAt(i);
	        		if (remoteDevice.equals(d)) {
	        			if (i == 0) {
	        				firstDeviceSelected = false;
							repaintBody();
	        			}
	        			return;
	        		}
	        	}
	        	
	        	for (int i = 0; i < unnamedDevices.size(); i++) {
	        		RemoteDevice d = (RemoteDevice)unnamedDevices.elementAt(i);
	        		if (remoteDevice.equals(d)) {
	        			return;
	        		}
	        	}

	        	unnamedDevices.addElement(remoteDevice);
        	}
			repaintBody();
        }
        
        /**
         * Every completion type just clears the flag and wakes run. The guard skips a completion
         * that arrives after the flag was cleared, for example when startInquiry threw.
         */
        public void inquiryCompleted(int discType) {
        	synchronized (lock) {
        		if (!inquiryRunning) return;
        		inquiryRunning = false;
	        	switch (discType) {
		        	case DiscoveryListener.INQUIRY_COMPLETED:
		        		break;
		        	case DiscoveryListener.INQUIRY_TERMINATED:
		        	case DiscoveryListener.INQUIRY_ERROR:
		        	    break;
		        	default:
		        		break;
	        	}
	        	lock.notifyAll();
	        }
        }

        /**
         * Keeps only the first record of the first non-empty batch.
         */
        public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
            synchronized (lock) {
                if (searchTransId < 0) return;
                if (cancelled) return;

                if (servRecord.length > 0 && serviceRecord == null) {
                    serviceRecord = servRecord[0];
                }
            }
        }

        public void serviceSearchCompleted(int transID, int respCode) {
        	synchronized (lock) {
            	if (searchTransId < 0) return;
            	                
                searchTransId = -1;
                try {
	                switch (respCode) {
	                	case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
	                		if (serviceRecord == null) throw new Exception("Cannot connect. Make sure Bluetooth is on and Deskmote is launched on the computer.");
	                		try {
	                			String result = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	            	            int pos = result.indexOf(';');
	            	            if (pos != -1) {
	            	                result = result.substring(0, pos);
	            	            }            	            
	            	            connectionUrl = result;
	                		} catch (IllegalArgumentException ex) {
	                			ex.printStackTrace();
	                			throw new Exception("Cannot resolve device (internal error)");
	                		}
	            	        break;
	                	case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
	            	        break;
	                	case DiscoveryListener.SERVICE_SEARCH_ERROR:
	            	        throw new Exception("Service search error.");
	                	case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
	                		throw new Exception("Deskmote does not appear to be launched on the computer.");
	                	case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
	                		throw new Exception("The computer is not reachable. Is Bluetooth on?");
	            	    default:
	            	    	throw new Exception("Cannot resolve device");
	                }
                } catch (Throwable ex) {
                	ex.printStackTrace();
                	errorMessage = ex.getMessage();
                }
        	
	        	lock.notifyAll();
        	}
        }  
    }
    
}
