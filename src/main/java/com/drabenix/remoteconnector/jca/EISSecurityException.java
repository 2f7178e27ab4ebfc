/*
 * Wraps any Throwable as a connector security exception while exposing the TLMessageEnabled
 * message-catalog API. The constructor picks one delegate, and most methods forward to it, so the
 * locale, the user-facing flag and the message text all live in that shared object.
 */
package com.drabenix.remoteconnector.jca;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;

public class EISSecurityException extends javax.resource.spi.SecurityException implements TLMessageEnabled{
    private TLMessageEnabled m_messageException;
    public EISSecurityException(Throwable rootException) {
       super(rootException.getMessage());
       // A TLMessageEnabled root is used directly, so later calls such as setDefaultUserLocale or
       // makeUserFacing change the root itself; any other root is wrapped in a new TLException.
       if(rootException instanceof TLMessageEnabled){
             m_messageException = (TLMessageEnabled)rootException;
       } else {
                m_messageException = new TLException(rootException);
          }


    }
    /**
     * Returns the delegate itself rather than asking it for its own TLException.
     */
    public TLMessageEnabled getTLException(){
        return m_messageException;
      }

     public String getCode(){
           return m_messageException.getCode();
      }

      public String getDefaultUserLocale(){
          return m_messageException.getDefaultUserLocale();
      }
       public void setDefaultUserLocale(String locale){
              m_messageException.setDefaultUserLocale(locale);

      }

     public boolean isInternationalizable(){
              return m_messageException.isInternationalizable();
      }
      public String getMessage(String userLocale){
              return m_messageException.getMessage(userLocale);
      }
      public boolean isPromoted(){
             return m_messageException.isPromoted();
      }
      public void printFullLog(){
              m_messageException.printFullLog();
      }
        public String getUnformatedMessage(String userLocale) {
               return m_messageException.getUnformatedMessage(userLocale);
        }
         public Object[] getArguments() {
               return m_messageException.getArguments();
     }
      /**
       * Replaces the plain root message given to the superclass, so the text always comes from the
       * delegate.
       */
      public String getMessage(){
              return m_messageException.getMessage();
      }
       public boolean isUserFacing(){
                return m_messageException.isUserFacing();
          }
       public void makeUserFacing(){
                m_messageException.makeUserFacing();
          }

     public final boolean isThrowable() {return true;}


}
