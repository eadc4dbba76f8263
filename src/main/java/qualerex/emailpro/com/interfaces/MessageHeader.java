/*
 * Compares messages by sender and by subject, with one reply or forward prefix removed from the
 * subject.
 */
package qualerex.emailpro.com.interfaces;

public final class MessageHeader {
	
	private String subject;
	private String sender;

	@Override
	public boolean equals(Object object) {
		final MessageHeader other = (MessageHeader) object;
		return (sender.equals(other.sender) && subject.equals(other.subject));
	}

	public void setSender(String s){
		this.sender = s;
	}
	
	public void setSubject(String s){
		// Only the exact prefixes shown are removed, and only once: "Re: Fwd: Hi" becomes "Fwd:
		// Hi", while "re: Hi" stays as is.
		if(s.startsWith("Re: ") || s.startsWith("RE: ") || s.startsWith("Fwd: ") || s.startsWith("FWD: ")){
			s = s.substring(s.indexOf(": ")+2, s.length());
		}
		this.subject = s;
	}
	
	@Override
	public String toString() {
		return sender+"--"+subject;
	}

}
