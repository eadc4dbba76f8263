package support.utility;

/**
 * Made once by UsbMonitor when an encrypting key's volume mounts, and handed out by
 * getNotificationService; it holds nothing.
 */
public final class NotificationService {
}
