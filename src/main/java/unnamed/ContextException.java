/*
 * Runtime exception whose type byte picks its behaviour; the message constructor uses type 2,
 * which behaves normally.
 */
package unnamed;

public final class ContextException extends RuntimeException {
  	public final byte type;

  	public ContextException(String msg) {
    	super(msg);
    	this.type = 2;
  	}


  	public ContextException(byte type) {
    	this.type = type;
  	}
 

  	public Throwable fillInStackTrace() {
    	byte type = this.type;
    	if (type == 0) {
      		// Type 0 skips stack capture, which makes the exception cheap to create and throw, and
      		// it reports "EmptyCoroutineContext" as its message.
      		this.setStackTrace(new StackTraceElement[0]);
      		return this;
    	}	
		return super.fillInStackTrace();
  	}


  	public String getLocalizedMessage() {
    	byte type = this.type;
    	if (type == 0) {
      		return "EmptyCoroutineContext";
    	}	
		return super.getLocalizedMessage();
  	}


}
