package com.drabenix.connector.jca.cci;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.resource.cci.InteractionSpec;

/**
 * <p> The EIS interaction specification defines the access parameters to the 
 * EIS resource when the execution of an interaction is requested. The EIS interaction 
 * specification contains only the function property. </p>
 * 
 * <p> The EIS interaction specification is used when performing interactions. 
 * The target function is identified by the function property. </p>
 * 
 * <br />
 * 
 * Interactions allowed are <br />
 * <ul>
 *		<li> query          </li>
 *		<li> lock           </li>
 *     <li> unlock         </li>
 *     <li> logon          </li>
 *     <li> logoff         </li>
 *     <li> prepared-query </li>
 *     <li> callable-query </li>
 * </ul>
 * 
 * @see javax.resource.cci.InteractionSpec
 * @see javax.resource.cci.Interaction#execute
 */
public class EISInteractionSpec implements InteractionSpec {
	
	private String m_function;
	/**
	 * Property name reported in the PropertyChangeEvents fired by setFunction.
	 */
	public static final String EVENT_FUNCTION_NAME = "function";
	
    /**
     * Singleton-type instances for normal interaction usage.
     */
	public static final EISInteractionSpec LOGON = new EISInteractionSpec("logon");
	/**
	 * These instances are shared by every caller. Calling setFunction on one changes it
	 * everywhere, so create a new spec to target a different function.
	 */
	public static final EISInteractionSpec LOGOFF = new EISInteractionSpec("logoff");
	public static final EISInteractionSpec QUERY = new EISInteractionSpec("query");
	public static final EISInteractionSpec LOCK = new EISInteractionSpec("lock");
	public static final EISInteractionSpec UNLOCK = new EISInteractionSpec("unlock");
	public static final EISInteractionSpec PREPARED_QUERY = new EISInteractionSpec("prepared-query");
	public static final EISInteractionSpec CALLABLE_QUERY = new EISInteractionSpec("callable-query");
	
	
    /** The property change support object which manages listeners for 
     * property changes on this object.
     */
    private final PropertyChangeSupport m_changes;
    
    
    /**
     * Constructs a new EISInteractionSpec defining the target function.
     * 
     * @param function the Target function   
     */
	public EISInteractionSpec(String function) {
		this.m_function = function;
        // Created after m_function is assigned, so construction fires no change event.
        m_changes = new PropertyChangeSupport(this);
	}
	
    /**
     * Sets the name of the target function for this object. 
     * 
     * @param function the function
     */
	public void setFunction(String function) {
	    String oldName = m_function;
		m_function = function;
        // PropertyChangeSupport skips the event when the old and new values are equal and
        // non-null, so setting the same name again notifies nobody.
        m_changes.firePropertyChange(EVENT_FUNCTION_NAME, oldName,
                m_function);
	}
	
    /**
     * Gets the name of the target function of this object.
     * 
     * @return the function for this InteractionSpec
     * @see EISInteractionSpec#setFunction
     */
	public String getFunction() {
		return m_function;
	}
	
	/**
	 * <p> Add a property change listener for property function. </p>
	 * 
	 * @param l The property change listener.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		m_changes.addPropertyChangeListener(l);
	}

	/**
	 * <p> Remove a property change listener for the property function </p>
	 * 
	 * @param l The property change listener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		m_changes.removePropertyChangeListener(l);
	}
    
    public Object clone() {
        // The copy keeps the function name but carries no listeners, and Object.clone is not used.
        return new EISInteractionSpec(this.getFunction());
    }

}
