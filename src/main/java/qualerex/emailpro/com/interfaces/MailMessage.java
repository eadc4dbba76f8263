package qualerex.emailpro.com.interfaces;

/**
 * One message with its bodies, flags, size and paging values.
 */
public final class MailMessage {
	
	private String messageSubject;
	private String htmlBody;
	private String plainBody;
	private String messageId;
	private String label;
	private String attachmentPath;
	private String accountId;
	private int totalCount;
	/**
	 * Defaults to 4 until setPageSize is called.
	 */
	private int pageSize = 4;
	/**
	 * Boxed Boolean: it stays null until setRead is called, and isRead returns it as is, so
	 * callers that unbox it must handle null.
	 */
	private Boolean read;
	private int flags;
	private int size;
	private int dateSent;
	private int priority;
	private boolean starred = false;
	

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
	 * @return the htmlBody
	 */
	public String getHtmlBody() {
		return htmlBody;
	}

	/**
	 * @param htmlBody the htmlBody to set
	 */
	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}

	/**
	 * @return the plainBody
	 */
	public String getPlainBody() {
		return plainBody;
	}

	/**
	 * @param plainBody the plainBody to set
	 */
	public void setPlainBody(String plainBody) {
		this.plainBody = plainBody;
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
	 * @param dateSent the dateSent to set
	 */
	public void setDateSent(int dateSent) {
		this.dateSent = dateSent;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String path) {
		attachmentPath = path;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public Boolean isRead() {
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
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
	 * @return the dateSent
	 */
	public int getDateSent() {
		return dateSent;
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	public int getPageSize() {
		return pageSize;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}
	
}
