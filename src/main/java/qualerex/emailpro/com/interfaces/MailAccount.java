package qualerex.emailpro.com.interfaces;

/**
 * Settings for one mail account: servers, credentials, folder paths, ports and sync options.
 */
public final class MailAccount {

	private String accountId;
	private String displayName;
	private String emailAddress;
	private String signature;
	private String incomingServer;
	private String outgoingServer;
	private String password;
	private String username;
	/**
	 * Folder paths, one per role; each has its own getter and setter and stays null until it is
	 * set.
	 */
	private String inboxPath;
	private String sentPath;
	private String archivePath;
	private String trashPath;
	private String spamPath;
	private String draftsPath;
	/**
	 * Ports are held as ints here, while EmailSettings keeps its port as a String.
	 */
	private int incomingPort;
	private int outgoingPort;
	private int securityType;
	private int authType;
	private int syncInterval;
	/**
	 * Starts at 4 until setCheckFrequency is called.
	 */
	private int checkFrequency = 4;
	/**
	 * New accounts start disabled until setEnabled(true).
	 */
	private boolean enabled = false;
	
	
	/**
	 * Two accounts are equal when account id, outgoing server and password all match; every other
	 * field is ignored. The argument must be a MailAccount, or the cast throws ClassCastException,
	 * and these three fields must be non-null on this object. hashCode is not overridden, so equal
	 * accounts can still hash differently.
	 */
	@Override
	public boolean equals(Object object) {
		final MailAccount other = (MailAccount) object;
		return (accountId.equals(other.accountId)
				&& outgoingServer.equals(other.outgoingServer)
				&& password.equals(other.password));
	}
	

	@Override
	public String toString() {
		// Shows only the account id and outgoing server; credentials are left out.
		return accountId+"----"+outgoingServer;
	}
	
	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * @param emailAddress the emailAddress to set
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * @return the incomingServer
	 */
	public String getIncomingServer() {
		return incomingServer;
	}

	/**
	 * @param incomingServer the incomingServer to set
	 */
	public void setIncomingServer(String incomingServer) {
		this.incomingServer = incomingServer;
	}

	/**
	 * @return the outgoingServer
	 */
	public String getOutgoingServer() {
		return outgoingServer;
	}

	/**
	 * @param outgoingServer the outgoingServer to set
	 */
	public void setOutgoingServer(String outgoingServer) {
		this.outgoingServer = outgoingServer;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * @param signature the signature to set
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the inboxPath
	 */
	public String getInboxPath() {
		return inboxPath;
	}

	/**
	 * @param inboxPath the inboxPath to set
	 */
	public void setInboxPath(String inboxPath) {
		this.inboxPath = inboxPath;
	}

	/**
	 * @return the sentPath
	 */
	public String getSentPath() {
		return sentPath;
	}

	/**
	 * @param sentPath the sentPath to set
	 */
	public void setSentPath(String sentPath) {
		this.sentPath = sentPath;
	}

	/**
	 * @return the incomingPort
	 */
	public int getIncomingPort() {
		return incomingPort;
	}

	/**
	 * @param incomingPort the incomingPort to set
	 */
	public void setIncomingPort(int incomingPort) {
		this.incomingPort = incomingPort;
	}

	/**
	 * @return the outgoingPort
	 */
	public int getOutgoingPort() {
		return outgoingPort;
	}

	/**
	 * @param outgoingPort the outgoingPort to set
	 */
	public void setOutgoingPort(int outgoingPort) {
		this.outgoingPort = outgoingPort;
	}

	/**
	 * @return the securityType
	 */
	public int getSecurityType() {
		return securityType;
	}

	/**
	 * @param securityType the securityType to set
	 */
	public void setSecurityType(int securityType) {
		this.securityType = securityType;
	}

	/**
	 * @return the accountId
	 */
	public String getAccountId() {
		return accountId;
	}

	/**
	 * @param accountId the accountId to set
	 */
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * @return the authType
	 */
	public int getAuthType() {
		return authType;
	}

	/**
	 * @param authType the authType to set
	 */
	public void setAuthType(int authType) {
		this.authType = authType;
	}

	/**
	 * @return the syncInterval
	 */
	public int getSyncInterval() {
		return syncInterval;
	}

	/**
	 * @param syncInterval the syncInterval to set
	 */
	public void setSyncInterval(int syncInterval) {
		this.syncInterval = syncInterval;
	}


	public void setTrashPath(String trashPath) {
        this.trashPath = trashPath;
	}
	
	public String getTrashPath() {
        return trashPath;
	}
	
	public void setDraftsPath(String draftsPath) {
        this.draftsPath = draftsPath;
	}
	
	public String getDraftsPath() {
        return draftsPath;
	}
	
	public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
	}
	
	public String getArchivePath() {
        return archivePath;
	}
	
	public void setSpamPath(String spamPath) {
        this.spamPath = spamPath;
	}
	
	public String getSpamPath() {
        return spamPath;
	}


	public int getCheckFrequency() {
        return checkFrequency;
	}
	
	public void setCheckFrequency(int checkFrequency) {
        this.checkFrequency = checkFrequency;
	}


	public boolean isEnabled() {
		return enabled;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	

}
