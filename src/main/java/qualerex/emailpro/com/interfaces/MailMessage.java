package qualerex.emailpro.com.interfaces;

/**
 * One message in the list: its account, folder, addresses, subject and flags.
 */
public final class MailMessage {
	
	private String messageSubject;
	private String senderOrRecipients;
	private String senderAddress;
	private String messageId;
	private String attachmentNames;
	private String folderName;
	private String accountId;
	private int decryptedFlag;
	/**
	 * Defaults to 4 until setStarFlag is called.
	 */
	private int starFlag = 4;
	/**
	 * Boxed Boolean: it stays null until setRead is called, and isRead returns it as is, so
	 * callers that unbox it must handle null.
	 */
	private Boolean read;
	private int attachmentFlag;
	private int colorTag;
	private int readFlag;
	private int encryptedFlag;
	private boolean tooLarge = false;
	

	/**
	 * Equal when both account id and message id match; the argument must be a MailMessage, and both
	 * fields must be non-null on this object.
	 */
	@Override
	public boolean equals(Object object) {
		final MailMessage other = (MailMessage) object;
		return (accountId.equals(other.accountId) && messageId.equals(other.messageId));
	}

	@Override
	public String toString() {
		// Account id and subject only; the bodies are left out.
		return accountId+"----"+messageSubject;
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
	 * @return the messageSubject
	 */
	public String getMessageSubject() {
		return messageSubject;
	}

	/**
	 * @param messageSubject the messageSubject to set
	 */
	public void setMessageSubject(String messageSubject) {
		this.messageSubject = messageSubject;
	}

	/**
	 * @return the messageId
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * @param readFlag the readFlag to set
	 */
	public void setReadFlag(int readFlag) {
		this.readFlag = readFlag;
	}
	
	public String getAttachmentNames() {
		return attachmentNames;
	}

	public void setAttachmentNames(String attachmentNames) {
		this.attachmentNames = attachmentNames;
	}

	public void setDecryptedFlag(int decryptedFlag) {
		this.decryptedFlag = decryptedFlag;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String path) {
		folderName = path;
	}
	public void setStarFlag(int starFlag) {
		this.starFlag = starFlag;
	}

	public Boolean isRead() {
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public int getAttachmentFlag() {
		return attachmentFlag;
	}

	public void setAttachmentFlag(int attachmentFlag) {
		this.attachmentFlag = attachmentFlag;
	}

	public void setColorTag(int colorTag) {
		this.colorTag = colorTag;
	}

	public int getColorTag() {
		return colorTag;
	}

	public int getEncryptedFlag() {
		return encryptedFlag;
	}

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
	
	public int getDecryptedFlag() {
		return decryptedFlag;
	}
	
	public int getStarFlag() {
		return starFlag;
	}

	public boolean isTooLarge() {
		return tooLarge;
	}

	public void setTooLarge(boolean tooLarge) {
		this.tooLarge = tooLarge;
	}
	
}
