/*
 * Exchanges broadcasts about which USB devices a component handles, with the sender named by its
 * Context class. broadcastSignStatus announces this instance's joined ID and module lists with
 * status 6. onSignStatus checks such announcements from other senders and, when the current
 * vid/pid pair or module falls inside the announced lists, can reply with status 8. Any other
 * status from another sender is stored in signStatus. The set and reset methods choose the current
 * values, and "DeviceEmpty" marks a value as unset.
 */
package app.usb;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

public final class UsbDeviceSigner
{
	/**
	 * Static, so the Context class name from the most recently built instance applies to every
	 * instance.
	 */
	private static String signPackage = "usb.sign.package";
	/**
	 * These public static actions are rewritten by each constructor, using the Context class name
	 * as a prefix.
	 */
	public static String accessoryAction = "USBAccessoryDevice";
	public static String hostAction = "USBHostDevice";
	
	private String[] vidList;
	private String[] pidList;
	private String[] moduleList;
	private String vid = "DeviceEmpty";
	private String pid = "DeviceEmpty";
	private String module = "DeviceEmpty";
	
	public byte signStatus = 1;
	
	public UsbDeviceSigner(Context context, String[] vids, String[] pids, String[] modules)
	{
		// A null or empty argument is replaced by a one-element placeholder list, so joinList
		// always has an element at index 0.
		String[] vidList = {"DeviceEmpty"};
		String[] pidList = {"DeviceEmpty"};
		String[] moduleList = {"DeviceEmpty"};
		
		signPackage = context.getClass().getName();
		accessoryAction = context.getClass().getName() + ".USBAccessoryDevice";
		hostAction = context.getClass().getName() + ".USBHostDevice";
		
		if (vids != null && vids.length != 0)
		{
			vidList = vids;
		}
		if (pids != null && pids.length != 0)
		{
			pidList = pids;
		}
		if (modules != null && modules.length != 0)
		{
			moduleList = modules;
		}
		this.vidList = vidList;
		this.pidList = pidList;
		this.moduleList = moduleList;
	}
	
	public final void setVid(String value)
	{
		vid = value;
	}
	
	public final void setPid(String value)
	{
		pid = value;
	}
	
	public final void setModule(String value)
	{
		module = value;
	}
	
	public final void resetVid()
	{
		vid = "DeviceEmpty";
	}
	
	public final void resetPid()
	{
		pid = "DeviceEmpty";
	}
	
	public final void resetModule()
	{
		module = "DeviceEmpty";
	}
	
	public final void broadcastSignStatus(Context context)
	{
		Intent intent = new Intent("com.USBDevice.SignStatus");
		
		intent.putExtra("USBSignPackage", signPackage);
		intent.putExtra("USBSignStatus", (byte)6);
		intent.putExtra("USBSignIDVID", joinList(vidList));
		intent.putExtra("USBSignIDPID", joinList(pidList));
		intent.putExtra("USBSignIDModule", joinList(moduleList));
		
		context.sendBroadcast(intent);
		
		signStatus = 1;
	}
	
	public final void onSignStatus(Context context, Intent intent, boolean sendStatus)
	{
		String addrPackage = intent.getStringExtra("USBSignPackage");
		// A sender's own broadcasts are ignored by comparing the package extra; a missing status
		// extra defaults to 8.
		byte signState = intent.getByteExtra("USBSignStatus", (byte)8);
		
		if (!signPackage.equals(addrPackage) && signState == 6)
		{
			// A remote list that is missing or empty falls back to this instance's current value.
			String vidRemote = vid;
			String pidRemote = pid;
			String moduleRemote = module;
			
			if (!TextUtils.isEmpty(intent.getStringExtra("USBSignIDVID")))
			{
				vidRemote = intent.getStringExtra("USBSignIDVID");
			}
	
			if (!TextUtils.isEmpty(intent.getStringExtra("USBSignIDPID")))
			{
				pidRemote = intent.getStringExtra("USBSignIDPID");
			}
	
			if (!TextUtils.isEmpty(intent.getStringExtra("USBSignIDModule")))
			{
				moduleRemote = intent.getStringExtra("USBSignIDModule");
			}
	
			boolean match = false;
			// Example: with ":" as the separator, the remote vid list "1234:5678" contains the
			// current vid "5678". A placeholder in the local lists or in the remote strings blocks
			// the check, and both vid and pid must match.
			if (!Arrays.asList(vidList).contains("DeviceEmpty")
				&& !Arrays.asList(pidList).contains("DeviceEmpty")
				&& !Arrays.asList(new String[] { vidRemote }).contains("DeviceEmpty")
				&& !Arrays.asList(new String[] { pidRemote }).contains("DeviceEmpty")
				&& Arrays.asList(vidRemote.split(File.pathSeparator)).contains(vid)
				&& Arrays.asList(pidRemote.split(File.pathSeparator)).contains(pid))
			{
				match = true;
			}
	
			// The module comparison is used only when the ID pair did not match.
			if (!match
				&& (!Arrays.asList(moduleList).contains("DeviceEmpty")
					&& !Arrays.asList(new String[] { moduleRemote }).contains("DeviceEmpty")
					&& Arrays.asList(moduleRemote.split(File.pathSeparator)).contains(module)))
			{
				match = true;
			}
	
			if (match)
			{
				Intent broadIntent = new Intent("com.USBDevice.SignStatus");
				broadIntent.putExtra("USBSignPackage", signPackage);
	
				// With sendStatus false a match is still found, but nothing is broadcast.
				if (sendStatus)
				{
					broadIntent.putExtra("USBSignStatus", (byte)8);
					context.sendBroadcast(broadIntent);
				}
			}
		}
	
		// Any status other than 6 from another sender overwrites signStatus directly.
		if (!signPackage.equals(addrPackage) && signState != 6)
		{
			signStatus = signState;
		}
	}
	
	/**
	 * Joins with File.pathSeparator, the same separator that onSignStatus splits on.
	 */
	private static String joinList(String[] sArray)
	{
		StringBuffer buffer = new StringBuffer(sArray[0]);
		for (int i = 1; i < sArray.length; i++)
		{
			buffer.append(File.pathSeparator + sArray[i]);
		}
	
		return buffer.toString();
	}
}
