/*
 * Finds a USB host device by paired vendor and product ID strings, or a USB accessory by model
 * name, and keeps what it found for later I/O. connect checks the device settings first and the
 * accessory settings second; a config that carries an intent is read as the permission broadcast
 * result instead of scanning attached hardware. The result is one byte: 1 when nothing usable was
 * found, 2 from the device path and 4 from the accessory path, with the device result taking
 * priority. After a 2 the caller uses claimEndpoints, the endpoint getters and releaseDevice;
 * after a 4 it uses openAccessory, the stream getters and closeAccessory. The shared
 * permissionRequested flag limits permission requests to one until it is cleared.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public final class UsbAccessoryConnector
{
	/**
	 * Set once a request has been sent or permission has been confirmed; while it is true no new
	 * request goes out. It is cleared by resetPermissionRequest, closeAccessory and releaseDevice.
	 */
	private boolean permissionRequested = false;
	private UsbInterface usbInterface;
	private UsbEndpoint readEndpoint;
	private UsbEndpoint writeEndpoint;
	/**
	 * Opened in the device paths and closed there again when no vendor-specific interface is
	 * found; claimEndpoints and releaseDevice call it directly.
	 */
	private UsbDeviceConnection connection;
	private UsbDevice device;
	private PendingIntent permissionIntent;
	public UsbDeviceConfig deviceConfig = new UsbDeviceConfig();
	
	private ParcelFileDescriptor fileDescriptor;
	private FileOutputStream outputStream;
	private FileInputStream inputStream;
	private UsbAccessory accessory;
	private UsbManager usbManager;
	public UsbAccessoryConfig accessoryConfig = new UsbAccessoryConfig();

	/**
	 * Identity of the last match, kept as the caller's own strings; these stay empty until
	 * something matches.
	 */
	private String accessoryModel = "";
	private String productId = "";
	private String vendorId = "";

	/**
	 * Both configs start empty, so connect returns 1 until the caller fills in at least one of
	 * them.
	 */
	public UsbAccessoryConnector()
	{
		deviceConfig.productIds = null;
		deviceConfig.vendorIds = null;
		deviceConfig.action = null;
		deviceConfig.intent = null;
		
		accessoryConfig.models = null;
		accessoryConfig.action = null;
		accessoryConfig.intent = null;

		permissionRequested = false;
	}

	/**
	 * Merges the two steps, for example device 2 with accessory 4 returns 2, and device 1 with
	 * accessory 4 returns 4. The accessory step runs whenever models are set, even after a device
	 * was found.
	 */
	public final byte connect(Context context)
	{		
		byte vidPidConnected = 1;
		// Both ID arrays must be non-null, or the device step is skipped.
		if (deviceConfig.productIds != null && deviceConfig.vendorIds != null)
		{
			// With no intent the attached devices are scanned; with one, the intent is taken as
			// the permission result.
			if (deviceConfig.intent == null)
			{
				String[] productIds 	= deviceConfig.productIds;
				String[] vendorIds 	= deviceConfig.vendorIds;
				String 	 name 	= deviceConfig.action;
				
				UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
				HashMap deviceList = usbManager.getDeviceList();
				Iterator deviceItr = null;
				
				if (deviceList != null)
				{
					deviceItr = deviceList.values().iterator();
				}

				// Stops the scan at the first device matching any pair, whether permission was
				// held, requested or already pending.
				boolean match = false;
				if (deviceItr != null)
				{
					while (deviceItr != null && deviceItr.hasNext())
					{
						// Overwritten for each device examined, so after a scan with no match it
						// holds the last device listed.
						device = (UsbDevice)deviceItr.next();
						for (int i = 0; i < vendorIds.length; i++)
						{
							// Entries at the same index form a pair, so productIds must be at least as
							// long as vendorIds. Integer.decode accepts "0x" hex or decimal, and a bad
							// string throws NumberFormatException.
							if (device.getVendorId() == Integer.decode(vendorIds[i]).intValue()
								&& device.getProductId() == Integer.decode(productIds[i]).intValue())
							{
								if (usbManager.hasPermission(device))
								{
									connection = usbManager.openDevice(device);
									for(int z = 0; z < device.getInterfaceCount(); z++)
									{
										usbInterface = device.getInterface(z);

										// Class 255 is the vendor-specific class. The first such
										// interface marks the device as connected, and is kept.
										if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC)
										{
											productId = productIds[i];
											vendorId = vendorIds[i];
											vidPidConnected = 2;
											break;
										}
									}
									// A device without one is not used, so its connection is closed.
									if (vidPidConnected != 2)
										connection.close();
								}
								else if (!permissionRequested)
								{
									// The result comes back as a broadcast with the configured
									// action; handing that intent back through deviceConfig.intent
									// routes it to handleDevicePermission.
									permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(name), 0);
									usbManager.requestPermission(device, permissionIntent);
									permissionRequested = true;
								}
								match = true;
							}
						}
						
						if (match)
						{
							break;
						}
					}
				}
			}
			else
			{
				vidPidConnected = handleDevicePermission(context, deviceConfig.productIds, deviceConfig.vendorIds, deviceConfig.intent);
			}
		}

		// Runs whatever the device outcome was, so both kinds of connection are checked on every
		// call.
		byte accConnectionStatus = 1;
		if (accessoryConfig.models != null)
		{
			if (accessoryConfig.intent == null)
			{
				accConnectionStatus = connectAccessory(context, accessoryConfig.models, accessoryConfig.action);
			}
			else
			{
				accConnectionStatus = handleAccessoryPermission(context, accessoryConfig.models, accessoryConfig.intent);
			}
		}
		
		byte status = 1;
		if (vidPidConnected != 1)
		{
			status = vidPidConnected;
		}
		else if (accConnectionStatus != 1)
		{
			status = accConnectionStatus;
		}
		
		return status;
	}	

	/**
	 * Null until openAccessory gets a descriptor, and null again after closeAccessory.
	 */
	public final FileInputStream getInputStream()
	{
		return inputStream;
	}

	public final FileOutputStream getOutputStream()
	{
		return outputStream;
	}

	public final UsbDeviceConnection getConnection()
	{
		return connection;
	}

	/**
	 * Null until claimEndpoints finds a bulk IN endpoint on the claimed interface.
	 */
	public final UsbEndpoint getReadEndpoint()
	{
		return readEndpoint;
	}    

	/**
	 * Null until claimEndpoints finds a bulk OUT endpoint on the claimed interface.
	 */
	public final UsbEndpoint getWriteEndpoint()
	{
		return writeEndpoint;
	}

	/**
	 * Lets the next connect send a permission request again.
	 */
	public final void  resetPermissionRequest()
	{
		permissionRequested = false;
	}

	//===========================================================
	//  Accessory
	//===========================================================
	private byte connectAccessory(Context context, String[] models, String intentName)
	{		
		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);    
		// getAccessoryList returns null when no accessory is attached, and that case returns 1.
		UsbAccessory[] accessories = usbManager.getAccessoryList();

		if (accessories != null)
		{
			boolean match = false;
			byte status = 1;
			// The first model match ends the scan: it returns 4 if permission is held, otherwise 1
			// after at most one permission request.
			for(UsbAccessory acc : accessories)
			{
				// Left at the last accessory examined; openAccessory later opens whatever this
				// holds.
				this.accessory = acc;
				for(String model : models)
				{
					if (accessory.getModel().equals(model))
					{						
						if (usbManager.hasPermission(accessory))
						{
							status = 4;
							// Kept for openAccessory, which has no Context of its own to fetch a
							// manager.
							this.usbManager = usbManager;
							accessoryModel = model;
						}
						else
						{					
							if (!permissionRequested)
							{
								permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(intentName), 0);
								usbManager.requestPermission(accessory, permissionIntent);
								permissionRequested = true;
							}
						}
						match = true;
						break;
					}
				}

				if (match)
				{
					return status;
				}
			}
			return status;
		}

		return 1;
	}

	private byte handleAccessoryPermission(Context context, String[] models, Intent intent)
	{
		byte status = 1;
		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		// Read before the grant check, so the field changes even when permission was denied.
		accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

		// A missing grant extra counts as denied.
		if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
		{
			if (accessory != null)
			{
				for(String model : models)
				{
					if (accessory.getModel().equals(model))
					{					
						if (usbManager.hasPermission(accessory))
						{			
							this.usbManager = usbManager;
							status = 4;
							accessoryModel = model;
							// Marks permission as settled, so connect will not request it again
							// until a reset.
							permissionRequested = true;
						}
						break;
					}
				}	
			}
		}
		return status;
	}

	//only for accessory
	//  open the output and input Stream
	public final void openAccessory()
	{
		// Needs an earlier accessory result of 4, because usbManager is only set then. Both
		// streams share one descriptor.
		fileDescriptor = usbManager.openAccessory(accessory);
		if (fileDescriptor != null)
		{
			FileDescriptor fd = fileDescriptor.getFileDescriptor();
			outputStream = new FileOutputStream(fd);
			inputStream = new FileInputStream(fd);
		}
	}

	public final void closeAccessory()
	{
		try
		{
			if (fileDescriptor != null)
			{
				// The descriptor is closed first; if that throws, the stream closes are skipped,
				// but the finally block still drops all three references.
				fileDescriptor.close();
				inputStream.close();
				outputStream.close();
			}
		}
		catch(IOException e)
		{
			// ignored, the references are cleared below
		}
		finally
		{
			fileDescriptor = null;
			inputStream = null;
			outputStream = null;
			// Clearing the flag lets the next connect request permission again.
			permissionRequested = false;
		}
	}

	public final String getAccessoryModel()
	{
		return accessoryModel;
	}

	//===========================================================
	//  Device
	//===========================================================
	private byte handleDevicePermission(Context context, String[] productIds, String[] vendorIds, Intent intent)
	{
		byte status = 1;
		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

		if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
		{
			device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			for(int i = 0; i < vendorIds.length; i++)
			{
				// Uses the same index pairing of vendorIds and productIds as connect.
				if (device.getVendorId() == Integer.decode(vendorIds[i]).intValue()
						&& device.getProductId() == Integer.decode(productIds[i]).intValue())
				{				
					if (usbManager.hasPermission(device))
					{
						connection = usbManager.openDevice(device);
						// The status stays 1 unless a vendor-specific interface turns up.
						status = 1;

						for(int z = 0; z < device.getInterfaceCount(); z++)
						{
							usbInterface = device.getInterface(z);
							if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC)
							{
								productId = productIds[i];
								vendorId = vendorIds[i];
								status = 2;
								permissionRequested = true;
								break;
							}
						}
						// A device without one is not used, so its connection is closed.
						if (status != 2)
							connection.close();
					}
					// Only the first matching pair is examined; a matching device without
					// permission returns 1.
					break;
				}
			}
		}
		return status;
	}

	public final void claimEndpoints()
	{
		// Needs a device result of 2, since connection and usbInterface come from that match. The
		// true argument forces the claim, detaching a kernel driver if one is bound.
		boolean claim = connection.claimInterface(usbInterface, true);

		if (claim)
		{
			// Cleared only after a successful claim; a failed claim leaves the earlier endpoints
			// in place.
			writeEndpoint = null;
			readEndpoint = null;

			for(int i = 0; i < usbInterface.getEndpointCount(); i++)
			{
				UsbEndpoint endPoint = usbInterface.getEndpoint(i);

				// Only bulk endpoints are kept; if several face the same direction, the last one
				// listed wins.
				if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
				{
					if (endPoint.getDirection() == UsbConstants.USB_DIR_IN)
					{
						readEndpoint = endPoint;
					}
					else if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT)
					{
						writeEndpoint = endPoint;
					}
				}
			}
		}
	}

	public final void releaseDevice()
	{
		// Needs a device result, because connection and usbInterface are used as they are.
		// readEndpoint and writeEndpoint are not cleared here.
		connection.releaseInterface(usbInterface);
		connection.close();
		usbInterface = null;
		device = null;
		permissionRequested = false;
	}

	/**
	 * Returns the ID string exactly as written in the config, not the device's numeric ID.
	 */
	public final String getProductIdString()
	{
		return productId;
	}

	public final String getVendorIdString()
	{
		return vendorId;
	}
}
