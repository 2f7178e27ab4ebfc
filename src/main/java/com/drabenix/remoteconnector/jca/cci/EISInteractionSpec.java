package com.drabenix.remoteconnector.jca.cci;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.resource.cci.InteractionSpec;

/**
 * <code>EISInteractionSpec</code> represents interaction-specific properties associated with EISInteraction.
 */
public class EISInteractionSpec implements InteractionSpec {

    /**
     * The function name of the interaction.
     */
    private String m_function;

    /**
     * The property name used when the function changes.
     */
    public final static String EVENT_FUNCTION_NAME = "function";

    /**
     * Represent a single instance of LOGON interaction/function to the data source.
     */
    public final static EISInteractionSpec LOGON = new EISInteractionSpec("logon");

    /**
     * Represent a single instance of LOGOFF interaction/function to the data source.
     */
    public final static EISInteractionSpec LOGOFF = new EISInteractionSpec("logoff");

    /**
     * Represent a single instance of QUERY interaction/function to the data source.
     */
    public final static EISInteractionSpec QUERY = new EISInteractionSpec("query");

    /**
     * Represent a single instance of LOCK interaction/function to the data source.
     */
    public final static EISInteractionSpec LOCK = new EISInteractionSpec("lock");

    /**
     * Represent a single instance of UNLOCK interaction/function to the data source.
     */
    public final static EISInteractionSpec UNLOCK = new EISInteractionSpec("unlock");

    /**
     * Represent a single instance of PREPARED-QUERY interaction/function to the data source.
     */
    public final static EISInteractionSpec PREPARED_QUERY = new EISInteractionSpec("prepared-query");

    /**
     * Represent a single instance of CALLABLE-QUERY interaction/function to the data source.
     */
    public final static EISInteractionSpec CALLABLE_QUERY = new EISInteractionSpec("callable-query");

    /**
     * <code>m_changes</code> field stores property change callbacks.
     * Useful, if somebody wants to listen to any property changes.
     */
    private final PropertyChangeSupport m_changes;

    /**
     * The <code>EISInteractionSpec</code> constructor.
     *
     * @param function the function name of the interaction.
     */
    public EISInteractionSpec(String function) {
        // No null check: a null function is kept and returned by getFunction(). The predefined
        // instances use the same names as FunctionConstants.
        m_function = function;
        // This spec is passed as the event source for all change notifications.
        m_changes = new PropertyChangeSupport(this);
    }

    /**
     * Specify EISInteraction name.<p>
     * Useful, if somebody wants to listen to any property changes.
     *
     * @param function new function/collection name.
     */
    public void setFunction(String function) {
        // The old value is captured before the assignment so listeners receive both the old and
        // new names. PropertyChangeSupport fires nothing when both are equal and non-null.
        String oldName = m_function;
        m_function = function;
        m_changes.firePropertyChange(EVENT_FUNCTION_NAME, oldName, m_function);
    }

    /**
     * Get EISInteraction name.
     *
     * @return function/collection/name
     */
    public String getFunction() {
        return m_function;
    }

    /**
     * Add a listener for property changes.
     *
     * @param l Listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        m_changes.addPropertyChangeListener(l);
    }

    /**
     * Remove a listener being used for property changes.
     *
     * @param l Listener.
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        m_changes.removePropertyChangeListener(l);
    }

    /**
     * Clone the object's state in a new instance.
     *
     * @return EISInteractionSpec instance as a clone.
     */
    public Object clone() {
        // Copies only the function name. Registered listeners are not carried over, and
        // super.clone() is not used.
        return new EISInteractionSpec(this.getFunction());
    }

}
