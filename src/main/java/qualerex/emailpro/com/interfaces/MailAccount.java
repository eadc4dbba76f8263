package qualerex.emailpro.com.interfaces;

/**
 * One stored message row: its account, folder, addresses, date, subject, content and flags.
 */
public final class MailAccount {

	private String accountId;
	private String displayName;
	private String subject;
	private String attachmentNames;
	private String senderOrRecipients;
	private String senderAddress;
	private String sentDate;
	private String folderName;
	/**
	 * Each has its own getter and setter and stays null until it is set.
	 */
	private String content;
	private String contentType;
	private String toAddresses;
	private String originalDate;
	private String ccAddresses;
	private String originalBody;
	private int attachmentFlag;
	private int colorTag;
	private int encryptedFlag;
	private int readFlag;
	private int decryptedFlag;
	/**
	 * Starts at 4 until setStarFlag is called.
	 */
	private int starFlag = 4;
	/**
	 * False until setTooLarge(true).
	 */
	private boolean tooLarge = false;
	
	
	/**
	 * Two messages are equal when account id, sender address and sent date all match; every other
	 * field is ignored. The argument must be a MailAccount, or the cast throws ClassCastException,
	 * and these three fields must be non-null on this object. hashCode is not overridden, so equal
	 * messages can still hash differently.
	 */
	@Override
	public boolean equals(Object object) {
		final MailAccount other = (MailAccount) object;
		return (accountId.equals(other.accountId)
				&& senderAddress.equals(other.senderAddress)
				&& sentDate.equals(other.sentDate));
	}
	

	@Override
	public String toString() {
		// Shows only the account id and sender address.
		return accountId+"----"+senderAddress;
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
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the senderOrRecipients
	 */
	public String getSenderOrRecipients() {
		return senderOrRecipients;
	}

	/**
	 * @param senderOrRecipients the senderOrRecipients to set
	 */
	public void setSenderOrRecipients(String senderOrRecipients) {
		this.senderOrRecipients = senderOrRecipients;
	}

	/**
	 * @return the senderAddress
	 */
	public String getSenderAddress() {
		return senderAddress;
	}

	/**
	 * @param senderAddress the senderAddress to set
	 */
	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	/**
	 * @return the sentDate
	 */
	public String getSentDate() {
		return sentDate;
	}

	/**
	 * @param sentDate the sentDate to set
	 */
	public void setSentDate(String sentDate) {
		this.sentDate = sentDate;
	}

	/**
	 * @return the attachmentNames
	 */
	public String getAttachmentNames() {
		return attachmentNames;
	}

	/**
	 * @param attachmentNames the attachmentNames to set
	 */
	public void setAttachmentNames(String attachmentNames) {
		this.attachmentNames = attachmentNames;
	}

	/**
	 * @return the folderName
	 */
	public String getFolderName() {
		return folderName;
	}

	/**
	 * @param folderName the folderName to set
	 */
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the attachmentFlag
	 */
	public int getAttachmentFlag() {
		return attachmentFlag;
	}

	/**
	 * @param attachmentFlag the attachmentFlag to set
	 */
	public void setAttachmentFlag(int attachmentFlag) {
		this.attachmentFlag = attachmentFlag;
	}

	/**
	 * @return the colorTag
	 */
	public int getColorTag() {
		return colorTag;
	}

	/**
	 * @param colorTag the colorTag to set
	 */
	public void setColorTag(int colorTag) {
		this.colorTag = colorTag;
	}

	/**
	 * @return the encryptedFlag
	 */
	public int getEncryptedFlag() {
		return encryptedFlag;
	}

	/**
	 * @param encryptedFlag the encryptedFlag to set
	 */
	public void setEncryptedFlag(int encryptedFlag) {
		this.encryptedFlag = encryptedFlag;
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
	 * @return the readFlag
	 */
	public int getReadFlag() {
		return readFlag;
	}

	/**
	 * @param readFlag the readFlag to set
	 */
	public void setReadFlag(int readFlag) {
		this.readFlag = readFlag;
	}

	/**
	 * @return the decryptedFlag
	 */
	public int getDecryptedFlag() {
		return decryptedFlag;
	}

	/**
	 * @param decryptedFlag the decryptedFlag to set
	 */
	public void setDecryptedFlag(int decryptedFlag) {
		this.decryptedFlag = decryptedFlag;
	}


	public void setOriginalDate(String originalDate) {
        this.originalDate = originalDate;
	}
	
	public String getOriginalDate() {
        return originalDate;
	}
	
	public void setOriginalBody(String originalBody) {
        this.originalBody = originalBody;
	}
	
	public String getOriginalBody() {
        return originalBody;
	}
	
	public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
	}
	
	public String getToAddresses() {
        return toAddresses;
	}
	
	public void setCcAddresses(String ccAddresses) {
        this.ccAddresses = ccAddresses;
	}
	
	public String getCcAddresses() {
        return ccAddresses;
	}


	public int getStarFlag() {
        return starFlag;
	}
	
	public void setStarFlag(int starFlag) {
        this.starFlag = starFlag;
	}


	public boolean isTooLarge() {
		return tooLarge;
	}


	public void setTooLarge(boolean tooLarge) {
		this.tooLarge = tooLarge;
	}
	

}
