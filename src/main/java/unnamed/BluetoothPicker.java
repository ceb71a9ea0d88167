/*
 * Lets the user pick a position source: an internal GPS, a serial port, or a Bluetooth device
 * found by inquiry. The constructor starts an inquiry. deviceDiscovered gathers devices, and
 * inquiryCompleted builds the choice list with any internal and serial entries first, then the
 * named devices in the same order as the devices vector. On select, a fixed connection string goes
 * straight to a ConnectForm. A Bluetooth pick instead runs a service search, and the first record
 * found supplies the connection URL. The devices vector is filled from discovery callbacks, so
 * startInquiry and deviceDiscovered lock on it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import speedalert.SpeedAlert;

public final class BluetoothPicker extends Form implements DiscoveryListener, CommandListener
{
	private LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	private static Command selectCommand = new Command(Strings.okLabel[SpeedAlert.langIndex], Command.OK, 0);
	private static Command backCommand = new Command(Strings.backLabel[SpeedAlert.langIndex], Command.CANCEL, 0);
	private static Command refreshCommand = new Command(Strings.refreshLabel[SpeedAlert.langIndex], Command.SCREEN, 1);
	/**
	 * Devices from the current inquiry. After inquiryCompleted, entry i here matches list entry i
	 * + headerCount.
	 */
	private Vector devices;
	private Vector services = new Vector();
	private SpeedAlert app;
	private boolean includeGps;
	private ChoiceGroup deviceList = new ChoiceGroup("", Choice.EXCLUSIVE);
	/**
	 * List index of the chosen entry. serviceSearchCompleted reads the device label from it, so
	 * commandAction sets it before the service search starts.
	 */
	private int selectedIndex;
	/**
	 * Number of non-Bluetooth entries (internal GPS, serial port) at the top of the list, from 0
	 * to 2.
	 */
	private int headerCount;
	
	public BluetoothPicker(SpeedAlert app, boolean includeGps) throws BluetoothStateException
	{
		super("Bluetooth");
		this.includeGps = includeGps;
		this.app = app;
		selectedIndex = 0;
		headerCount = 0;
		// When platformInfo contains any of these substrings, the shared static back command is
		// replaced by one of type OK instead of CANCEL before it is added.
		if(SpeedAlert.platformInfo != null && (SpeedAlert.platformInfo.indexOf("M600") >= 0 || SpeedAlert.platformInfo.indexOf("P990") >= 0 || SpeedAlert.platformInfo.indexOf("P1") >= 0 || SpeedAlert.platformInfo.indexOf("W950") >= 0 || SpeedAlert.platformInfo.indexOf("W960") >= 0))
			backCommand = new Command(Strings.backLabel[SpeedAlert.langIndex], Command.OK, 0);
		setCommandListener(this);
		addCommand(selectCommand);
		addCommand(backCommand);
		addCommand(refreshCommand);
		devices = new Vector();
		localDevice = LocalDevice.getLocalDevice();
		discoveryAgent = localDevice.getDiscoveryAgent();
		// Discovery runs asynchronously, and results arrive through the DiscoveryListener
		// callbacks below.
		startInquiry();
	}

	public static boolean isCommAvailable()
	{
		// Probes the serial port by opening it and closing it at once. Any failure, including an
		// unsupported connection type, reports false.
		try
		{
			((CommConnection)Connector.open("comm:at5")).close();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static String getLocalAddress()
	{
		try
		{
			return LocalDevice.getLocalDevice().getBluetoothAddress();
		}
		catch(Exception e)
		{
			return "Unknown";
		}
	}

	private void startInquiry() throws BluetoothStateException
	{
		// Select and refresh are withheld while searching and are added back in inquiryCompleted.
		selectedIndex = 0;
		synchronized(devices)
		{
			deleteAll();
			removeCommand(selectCommand);
			removeCommand(refreshCommand);
			append(Strings.searchingLabel[SpeedAlert.langIndex]);
			deviceList.deleteAll();
			devices.removeAllElements();
			// Any running inquiry is cancelled first, so a refresh during a search starts over
			// instead of overlapping it.
			discoveryAgent.cancelInquiry(this);
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		}
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass dc)
	{
		try
		{
			synchronized(devices)
			{
				devices.addElement(device);
			}
		}
		catch(Exception e) { }
	}
	
	public final void servicesDiscovered(int transId, ServiceRecord[] records)
	{
		// Records are appended across callbacks, because a search may report them in several
		// batches.
		for(int index = 0; index < records.length; index++)
		{
			services.addElement(records[index]);
		}
	}

	public final void serviceSearchCompleted(int transID, int respCode)
	{
		ServiceRecord r = null;
		// Only the first record is used and the response code is not read. A search that ends with
		// no records leads to an empty connection string.
		if(services.size() > 0)
		{
			r = (ServiceRecord)services.elementAt(0);
		}
		if(r != null)
		{
			// getConnectionURL(0, false) asks for a URL needing no authentication or encryption,
			// without requiring the master role.
			app.display.setCurrent(new ConnectForm(app, deviceList.getString(selectedIndex), r.getConnectionURL(0, false)));
		}
		else
		{
			app.display.setCurrent(new ConnectForm(app, deviceList.getString(selectedIndex), ""));
		}
	}

	public final void inquiryCompleted(int discType) 
	{
		RemoteDevice device = null;
		String name = "";
		headerCount = 0;

		// The list is rebuilt only when startInquiry has emptied it.
		if(deviceList.size() == 0)
		{
			if(app.internalGpsAvailable)
			{
				deviceList.append(Strings.internalGpsLabel[SpeedAlert.langIndex], null);
				headerCount++;
			}

			if(isCommAvailable())
			{
				deviceList.append(Strings.serialGpsLabel[SpeedAlert.langIndex], null);
				headerCount++;
			}
			
			// A device without a readable name is dropped, so that list entries and devices keep
			// the same order.
			for(int index = 0; index < devices.size(); index++)
			{
				device = (RemoteDevice)devices.elementAt(index);
				name = "";
				try
				{
					name = device.getFriendlyName(false);
				}
				catch(IOException e) { }
				if(!name.equals(""))
				{
					deviceList.append(name, null);
				}
				else
				{
					// Decrementing index re-examines the same slot, because removal shifts the
					// next device into it. For example, dropping entry 2 moves entry 3 to index 2.
					devices.removeElementAt(index--);
				}
			}
		}

		deleteAll();

		if(deviceList.size() != 0)
		{
			// Preselects the last entry whose label contains "gps" in any case. With entries
			// Internal, Phone and BT-GPS, index 2 ends up selected.
			for(int index = 0; index < deviceList.size(); index++)
			{
				if(deviceList.getString(index).toLowerCase().indexOf("gps") != -1)
				{
					selectedIndex = index;
					deviceList.setSelectedIndex(selectedIndex, true);
				}
			}
			append(deviceList);
		}
		else
		{
			append(Strings.noDevicesLabel[SpeedAlert.langIndex]);
		}

		addCommand(selectCommand);
		addCommand(refreshCommand);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if(command == selectCommand)
		{
			// Stops a still running inquiry so it does not run alongside the service search or the
			// next screen.
			discoveryAgent.cancelInquiry(this);
			selectedIndex = deviceList.getSelectedIndex();
			// -1 means nothing is selectable, as when no entries were found, and the user returns
			// to the connect form.
			if(selectedIndex >= 0)
			{
				// Header entries are recognised by their label text, not by their position.
				if(app.internalGpsAvailable && deviceList.getString(selectedIndex).equals(Strings.internalGpsLabel[SpeedAlert.langIndex]))
				{
					app.display.setCurrent(new ConnectForm(app, deviceList.getString(selectedIndex), "intgps"));
				}
				else if(deviceList.getString(selectedIndex).equals(Strings.serialGpsLabel[SpeedAlert.langIndex]))
				{
					app.display.setCurrent(new ConnectForm(app, deviceList.getString(selectedIndex), "comm:at5"));
				}
				else
				{
					// Subtracts the header entries. With both headers present, list index 3 maps
					// to devices index 1.
					searchServices(selectedIndex - headerCount);
				}
			}
			else
			{
				app.display.setCurrent(new ConnectForm(app, false, false));
			}
		}
		else if(command == backCommand)
		{
			discoveryAgent.cancelInquiry(this);
			app.display.setCurrent(new ConnectForm(app, false, false));
		}
		else if(command == refreshCommand)
		{
			try
			{
				startInquiry();
			}
			catch(BluetoothStateException e)
			{
				// the search could not start: the empty list with select and refresh again
				inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
			}
		}
	}

	private void searchServices(int index)
	{
		RemoteDevice device = null;
		device = (RemoteDevice)devices.elementAt(index);
		// A new search starts with no records, so that the first one is from this device.
		services.removeAllElements();
		// 0x1101 is the Serial Port profile short UUID, so only records advertising that service
		// are requested.
		UUID[] searchUuids = {new UUID(0x1101)};
		try
		{
			discoveryAgent.searchServices(null, searchUuids, device, this);
		}
		catch(BluetoothStateException e)
		{
			// the search could not start: the connect form says that no service was found
			serviceSearchCompleted(0, DiscoveryListener.SERVICE_SEARCH_ERROR);
		}
	}
}
