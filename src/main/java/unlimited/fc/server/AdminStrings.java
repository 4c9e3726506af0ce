/*
 * Holds shared constants for the server's administration interface: label and message text, menu
 * entries with their index constants, notification type names, temporary-file naming and time
 * formats. As interface fields, all are implicitly public, static and final. Classes can therefore
 * read them by name or by implementing the interface.
 */
package unlimited.fc.server;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;

public interface AdminStrings
{
	String adminTitle = "FileCatalyst Server Administration";
	String remoteAdminTitle = "FileCatalyst Server Remote Administration";
	String logTitle = "FileCatalyst Server Log";
	
	String serverPortLabel = "Server Port:";
	String securePortLabel = "Secure Server Port:";
	String sftpPortLabel = "SFTP Port:";
	String sendMailToLabel = "Send Mail To: ";
	
	String smtpSettingsTitle = "SMTP Server Settings";
	String emailSettingsTitle = "E-Mail Settings";
	String smtpServerLabel = "SMTP Server: ";
	String emailSubjectLabel = "Email Subject: ";
	String portLabel = "Port: ";
	String usernameLabel = "Username: ";
	String enableAuthentication =  "Enable Authentication";
	String passwordLabel = "Password: ";
	String enableEmailAlerts = "Enable E-Mail Alerts";
	
	String dataPortRangeLabel = "Data Port Range:";
	String maxBlockSizeLabel = "Maximum Block Size:";
	String bytesUnit = "bytes";
	
	String applySettings = "Apply Settings";
	String generalSettings = "General Settings";
	String revertSettings = "Revert Settings";
	
	String maxPacketSizeLabel = "Maximum Packet Size:";
	String maxSenderThreadsLabel = "Maximum Sender Threads:";
	
	/**
	 * Four restart prompts. The Settings variants are for restarts that new settings require, and
	 * the Active variants for when connections are still open.
	 */
	String restartSettingsActiveMessage= "The server must be restarted for the new settings to take effect, however there are active connections. Do you still want to restart?";
	String restartActiveMessage= "The server will be restarted, however there are active connections. Do you still want to restart?";
	String restartSettingsMessage = "The server must be restarted for the new settings to take effect, restart now?";
	String restartMessage = "The server will be restarted, restart now?";
	String settingsAppliedMessage = "Your settings were applied successfully";
	String serverIconName = "fcserver.png";
	String revertConfirmMessage = "Revert back to previous settings?";
	String installServiceName = "install_fcserver_service";
	String uninstallServiceName = "uninstall_fcserver_service";
	
	String serverServiceName = "FileCatalystServer";
	String emailFromAdminLabel = "Send emails 'From' Admin email. (If un-checked emails are sent 'To' the Admin email)";
    /**
     * Each row pairs a short menu label with a longer title. The MENU_ constants below are row
     * indexes into this array, so rows and constants must stay in the same order.
     */
    String adminMenuItems[][] = {    							 
		    					 {"Users", "User Manager"},
								 {"Advanced", "Advanced Settings"},
								 {"Security", "Security"},
								 {"IP Filters","IP Filters"},
								 {"Email Alerts","Email Alerts"},
								 {"Administration", "Remote Administration"},
								 {"HTTP Settings", "HTTP Settings"},
								 {"Reporting","Reporting"},
								 {"Central Mgt","Central Configuration"},
								 {"System Monitor", "System Monitor"}
								};    	
	/**
	 * For example, MENU_SECURITY = 2 selects the row {"Security", "Security"}, and
	 * MENU_SYSTEM_MONITOR = 9 selects the last row.
	 */
	int MENU_USERS=0;
	int MENU_ADVANCED=1;
	int MENU_SECURITY=2;
	int MENU_IP_FILTERS=3;
    int MENU_EMAIL_ALERTS=4;
    int MENU_ADMINISTRATION=5;
    int MENU_HTTP_SETTINGS=6;
    int MENU_REPORTING=7;
    int MENU_CENTRAL_MGT=8;
    int MENU_SYSTEM_MONITOR=9;
    
    /**
     * Indexes into notificationTypeNames; for example, NOTIFY_UPLOAD_FAILED = 2 gives "Upload
     * Failed", so the array and these constants must change together.
     */
    int NOTIFY_DOWNLOAD_COMPLETED=0;
    int NOTIFY_UPLOAD_COMPLETED=1;
    int NOTIFY_UPLOAD_FAILED=2;
    int NOTIFY_DOWNLOAD_FAILED=3;
    int NOTIFY_CLIENT_EMAIL_TEST=4;
    
	String[] notificationTypeNames = new String[] {"Download Completed Successfully", "Upload Completed Successfully", "Upload Failed", "Download Failed", "Client Email Test"};	
	String transferNotificationSubject = "FileCatalyst Transfer Notification";
	String transferSourceLabel = "Source of Transfer: ";
	String testSourceLabel = "Source of Test: ";
	
	String smtpTestSubject = "FileCatalyst SMTP Settings Test";
    String smtpTestSuccessMessage = "FileCatalyst SMTP Settings are Configured Correctly.";
    
    /**
     * Name parts for temporary and packaged files; tempFileFilter below relies on the prefix.
     */
    String tempFilePrefix =  ".fctmp.";
    String tempFileSuffix = ".tmp";
    String zipFileSuffix = ".fczip";  
    String xattrFileSuffix = ".fcxattr"; 
    
    /**
     * Accepts every name except those starting with tempFilePrefix, so directory listings filtered
     * with it leave out temporary files.
     */
    FilenameFilter tempFileFilter = new FilenameFilter()
    {
    	public boolean accept(File dir, String name)
		{			
			return !name.startsWith(tempFilePrefix);		
		}
    };
    
    /**
     * HH:mm gives 24-hour time such as 14:05, and hh:mmaa gives 12-hour time with a marker, such
     * as 02:05PM.
     */
    SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
    SimpleDateFormat timeFormat12h = new SimpleDateFormat("hh:mmaa");
    
    int defaultBlockSize = 100*1024;  // = 100 KB
    
    String noControlPortsWarning = "Warning, no control ports are selected, no transfers possible.";
}
