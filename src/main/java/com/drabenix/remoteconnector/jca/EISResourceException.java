package com.drabenix.remoteconnector.jca;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;

import java.net.InetAddress;

import javax.resource.ResourceException;

/**
 * Resource exception whose message starts with a host or domain tag. The message-catalog methods
 * forward to a TLMessageEnabled: a wrapped one's own, or else a TLException carrying this message.
 */
public class EISResourceException extends ResourceException implements TLMessageEnabled {

    private final static String TIGERLOGIC_DOMAIN_KEY = "tigerlogic.domain";
    private static String m_domain = null;
    static {
        // The prefix is built once, when the class loads. An unset or empty system property falls
        // back to the local host's InetAddress string, and any failure there falls back to a fixed
        // placeholder.
        String domain = System.getProperty(TIGERLOGIC_DOMAIN_KEY);
        if (domain == null || domain.equals("")) {
            try {
                domain = InetAddress.getLocalHost().toString();
            } catch (Exception e) {
                domain = "UNKNOWN_HOST";
            }
        }
        // For a domain of "prod", the prefix is "[ prod ]: ".
        m_domain = new StringBuffer().append("[ ").append(domain).append(" ]: ").toString();
    }
    private TLMessageEnabled m_tlException;
    private String m_defaultUserLocale;

    public EISResourceException(Throwable a_exception) {
        // prepend the domain to the exception message
        super(m_domain+a_exception.getMessage());
        // keep the original exception as the cause
        initCause(a_exception);
        // A TLMessageEnabled cause supplies its own getTLException(). Any other cause gets a
        // TLException carrying the prefixed message, with the cause behind it.
        if (a_exception != null && a_exception instanceof TLMessageEnabled) {
            m_tlException = ((TLMessageEnabled)a_exception).getTLException();
        } else {
            m_tlException = new TLException(new Exception(super.getMessage(), a_exception));
        }
    }

    /**
     * This constructor and the next one give m_tlException a TLException carrying the prefixed
     * superclass message, so getMessage() returns that message.
     */
    public EISResourceException(String reason) {
        super(m_domain+reason);
        m_tlException = new TLException(new Exception(super.getMessage()));
    }

    public EISResourceException(String reason, String errorCode) {
        super(m_domain+reason, errorCode);
        m_tlException = new TLException(new Exception(super.getMessage()));
    }

    /**
     * Set the exception that caused this exception to be thrown.
     *
     * @param exception the nested or linked exception
     */
    public final void setLinkedException(Exception exception) {
        super.setLinkedException(exception);
        // Also set as the Throwable cause, so standard stack traces show the linked exception. A
        // cause can be set only once, so one already set, as by the Throwable constructor, stays.
        try {
            initCause(exception);
        } catch (IllegalStateException causeAlreadySet) {
        }
    }
public String getMessage() {
        // The text comes from the TLMessageEnabled in the default user locale, which may be null.
        // A wrapped TLMessageEnabled cause gives its own text, without the domain prefix.
        if(m_tlException != null){
            return getMessage(m_defaultUserLocale);
        } else {
          return super.getMessage();
        }

}


    public TLMessageEnabled getTLException(){
       return m_tlException.getTLException();
    }
     public String getCode(){
          return m_tlException.getCode();
    }

      public String getDefaultUserLocale(){
          return m_defaultUserLocale;
    }
       public void setDefaultUserLocale(String locale) {
              m_defaultUserLocale = locale;
    }


     public boolean isInternationalizable(){
              return m_tlException.isInternationalizable();
    }
      public boolean isUserFacing(){
              return m_tlException.isUserFacing();
    }
       public void makeUserFacing(){
              m_tlException.makeUserFacing();
    }
      public String getMessage(String userLocale){
              return m_tlException.getMessage(userLocale);
    }
      public boolean isPromoted(){
             return m_tlException.isPromoted();
    }
      public void printFullLog(){
              // Prints the prefixed superclass message before the wrapped exception's own full
              // log.
              System.err.println(this.getClass().toString() + ":"+super.getMessage());
              m_tlException.printFullLog();
    }
        public String getUnformatedMessage(String userLocale){
              return m_tlException.getUnformatedMessage(userLocale);
    }
         public Object[] getArguments(){
              return m_tlException.getArguments();
    }

         public final boolean isThrowable() {return true;}

}
