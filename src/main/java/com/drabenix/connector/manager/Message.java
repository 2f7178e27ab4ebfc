package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.FileNotExistException;
import com.drabenix.util.io.SerializationHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Defines the type of object sent in a message.  Messages are sent across the wire where
 * connections are established.
 */
public final class Message implements Serializable, Externalizable {
    public static final short MODE_SYNCHRONOUS = 0, MODE_ASYNCHRONOUS = 1, MODE_BOUND = 2;
    public static final short OPERATION_REQUEST = 0, OPERATION_RESPONSE = 1, OPERATION_TRAILER = 2, OPERATION_AUTHENTICATE = 3,
                                                      OPERATION_ESTABLISH_FAILED = 94,
                                                      OPERATION_ABORT = 95,
                                                      OPERATION_ESTABLISH = 96,
                                                      OPERATION_CLIENT_SHUTDOWN = 97,
                                                      OPERATION_SERVER_SHUTDOWN = 98,
                                                      OPERATION_HANDSHAKE = 99;
    public static final short TRAILER_NONE = -1,
                              TRAILER_REMOTE = 0,
                              TRAILER_FILE = 1,
                              TRAILER_CONCRETE = 2;
    public static final int DEFAULT_MAX_CONCRETE_DATA_LENGTH = 16384;
    public static int MAX_CONCRETE_DATA_LENGTH = DEFAULT_MAX_CONCRETE_DATA_LENGTH;
    // Used to access download and connection managers.
    private static transient ConnectionManager m_connectionManager;
    private static transient DownloadManager m_downloadManager;
    private static transient com.drabenix.remoteconnector.manager.ConnectionManager m_remoteConnectionManager;
    private static transient com.drabenix.remoteconnector.manager.DownloadManager m_remoteDownloadManager;
    private static final int STREAM_COPY_BUFFER_SIZE = 1024;

    /**
     * The stream used to return bytes.
     */
    private transient OutputStream m_boundOutputStream = null;
    /**
     * Indicates if we are using the remote or local manager.
     */
    private static transient boolean isRemote = false;

    public static void setRemote(boolean isRemote) {
        Message.isRemote = isRemote;
    }

    public static void setConnectionManager(ConnectionManager connectionManager) {
        m_connectionManager = connectionManager;
    }

    public static void setDownloadManager(DownloadManager downloadManager) {
        m_downloadManager = downloadManager;
    }

    public static void setRemoteConnectionManager(com.drabenix.remoteconnector.manager.ConnectionManager remoteConnectionManager) {
        m_remoteConnectionManager = remoteConnectionManager;
    }

    public static void setRemoteDownloadManager(com.drabenix.remoteconnector.manager.DownloadManager remoteDownloadManager) {
        m_remoteDownloadManager = remoteDownloadManager;
    }

    /**
     * The properties associated to this Message.
     */

    private String m_id;
    private short m_mode, m_operation;
    private PeerAddress m_targetPeerAddress, m_sourcePeerAddress;

    /**
     * The object that is being sent.
     */
    private Serializable m_messageObject;

    /**
     * The mechanism through which the output stream is to be sent.
     */
    protected short m_trailerSourceDescriptor;

    /**
     * If trailerSourceDescriptor is TRAILER_FILE, this field contains the full absolute path
     * of the file, which lies in the shared (temporary) folder.
     */
    protected String m_trailerFilePath;

    /**
     * If trailerSourceDescriptor is TRAILER_CONCRETE, this field contains the actual bytes.
     */
    protected byte[] m_trailerData;

    /**
     * When the message is going to be Asynchronous, it is not ready to be sent until 'isPending'
     * returns false.
     */
    private transient boolean m_isPending;

    /**
     * Size of the trailer bytes embedded in this Message.
     */

    private transient int m_embeddedDataSize;

    public Message(String id, PeerAddress targetPeerAddress, PeerAddress sourcePeerAddress, Serializable object) {
        m_id = id;
        m_targetPeerAddress = targetPeerAddress;
        m_sourcePeerAddress = sourcePeerAddress;
        m_messageObject = object;
        m_trailerSourceDescriptor = TRAILER_NONE;
    }

    public final short getMode() {
        return m_mode;
    }

    public final void setMode(short newMode) {
        m_mode = newMode;
    }

    public final String getId() {
        return m_id;
    }

    public final short getOperation() {
        return m_operation;
    }

    public final void setOperation(short newOperation) {
        m_operation = newOperation;
    }

    /**
     * Sets a trailer or the body of a message (reply) as an input stream.
     *
     * @param inputStream An input stream to be sent to the client.
     * @param doScan      if True, will search for input stream size.  When sending and the populated
     *                    object is a stream of bytes, Message will, by default scan input streams
     *                    for size to determine if concrete mode data transfer can be used instead of
     *                    remote. The scan will take place only if the destination host is different
     *                    than itself and if the data payload is smaller than MAX_CONCRETE_DATA_LENGTH 
     *                    bytes. This scan will cause loss of data for upload progress tracking
     *                    because stream data moves into memory.  Set <code>doScan</code> to false if the
     *                    data is larger than MAX_CONCRETE_DATA_LENGTH or if you would prefer to keep
     *                    input stream in original unbuffered condition.
     */
    public final void setSourceInputStream(InputStream inputStream, boolean doScan) throws IllegalArgumentException {
        int embeddedDataSize = 0;
        // Check for null input stream.
        if (inputStream == null) throw new IllegalArgumentException("Null input stream detected");
        // Check for size.
        try {
            embeddedDataSize = inputStream.available();
        } catch (IOException ioe) {
            embeddedDataSize = 0; // Something went wrong - scan anyway.
        }
        if ((!doScan || embeddedDataSize > Message.MAX_CONCRETE_DATA_LENGTH) || 
        	(isRemote ? com.drabenix.remoteconnector.manager.ConnectionManager.LOCAL_PEER_ADDRESS : ConnectionManager.LOCAL_PEER_ADDRESS).equals(m_targetPeerAddress) ||
        	(m_mode == MODE_BOUND)) {
            // Use remote data transfer. 
            m_trailerSourceDescriptor = TRAILER_REMOTE;
            storeInputStream(inputStream);
        } else {
            // Scan inputStream to grab size. If it is smaller than MAX_CONCRETE_DATA_LENGTH,
            // we switch to concrete mode. Otherwise, remote mode will be used with the
            // bytes already read stored as the data header.
            try {
                int totalSize = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                synchronized (inputStream) {
                    byte[] tempBuffer = new byte[STREAM_COPY_BUFFER_SIZE];
                    while (baos.size() < Message.MAX_CONCRETE_DATA_LENGTH && totalSize != -1) {
                        totalSize = inputStream.read(tempBuffer);
                        if (totalSize != -1) {
                            baos.write(tempBuffer, 0, totalSize);
                        }
                    }
                    baos.flush();
                    totalSize = baos.size();
                }
                if (totalSize == 0) {
                    // Nothing to send.
                    m_trailerSourceDescriptor = Message.TRAILER_NONE;
                } else if (totalSize < Message.MAX_CONCRETE_DATA_LENGTH) {
                    // Convert to concrete data.
                    m_trailerData = baos.toByteArray();
                    m_trailerSourceDescriptor = TRAILER_CONCRETE;
                    m_embeddedDataSize = m_trailerData.length;
                    inputStream.close();
                } else {
                    // Set-up stream. 
                    m_trailerSourceDescriptor = TRAILER_REMOTE;
                    storeInputStream(inputStream);
                    storeDataHeader(baos.toByteArray());
                }
            } catch (IOException ioe) {
                throw new IllegalArgumentException(ioe.getMessage());
            }
        }
    }

    public final void setSourceInputStream(InputStream inputStream) {
        setSourceInputStream(inputStream, true);
    }

    /**
     * Allows the user to set the message body as a file.  When source and target share a host and
     * the file lies in the shared folder, only the file path is sent.
     */

    public final void setSourceInputFile(File sourceFile) throws IOException {
        // Check for null object and non-existent file.
        if (sourceFile == null) {
            FileNotExistException fnee = new FileNotExistException();
            fnee.setArguments(null);
            throw new TLIOException(fnee);
        } else if (!sourceFile.exists()) {
            FileNotExistException fnee = new FileNotExistException();
            fnee.setArguments(sourceFile.getAbsolutePath());
            throw new TLIOException(fnee);
        }
        FileInputStream fis = new FileInputStream(sourceFile);
        long fileSize = sourceFile.length();
        if (isSharedFileSystem() && isInSharedFolder(sourceFile)) {
            m_trailerSourceDescriptor = Message.TRAILER_FILE;
            m_trailerFilePath = sourceFile.getAbsolutePath();
            fis.close();
        } else {
            if (fileSize == 0) {
                // Nothing to send.
                m_trailerSourceDescriptor = Message.TRAILER_NONE;
                fis.close();
            } else if (fileSize <= Message.MAX_CONCRETE_DATA_LENGTH) {
                // Convert to concrete data.
                m_trailerData = new byte[(int) fileSize];
                fis.read(m_trailerData);
                m_trailerSourceDescriptor = TRAILER_CONCRETE;
                fis.close();
            } else {
                // Set-up stream. The supplied file path will not be propagated, only the stream.
                m_trailerSourceDescriptor = TRAILER_REMOTE;
                storeInputStream(fis);
            }
        }
    }

    /**
     * Obtains the message object for this Message.
     */
    public final Object getMessageObject() {
        return m_messageObject;
    }

    /**
     * Removes the message object from this Message.
     *
     * @return The message object, if it is populated.
     */
    public final Object removeMessageObject() {
        Object messageObject = m_messageObject;
        m_messageObject = null;
        return messageObject;
    }

    /**
     * Indicates whether this Message carries a trailer.
     *
     * @return True if there is a trailer to be obtained.
     */
    public final boolean hasTrailer() {
        return(m_trailerSourceDescriptor != TRAILER_NONE);
    }

    /**
     * Reads or decodes a trailer.
     *
     * @return An input stream that can have its bytes read to read in the trailer.
     */
    public final InputStream getTrailer() throws IOException {
        InputStream returnStream = null;
        byte[] data;
        switch (m_trailerSourceDescriptor) {
        case TRAILER_REMOTE:
            // Remote trailer. Set the descriptor to none to avoid re-reading the stream.
            m_trailerSourceDescriptor = TRAILER_NONE;
            returnStream = getRemoteTrailer();
            break;
        case TRAILER_FILE:
            // Local trailer. Just open up the file, which must lie in the shared folder. Set the descriptor
            // to none to avoid re-reading the stream.
            m_trailerSourceDescriptor = TRAILER_NONE;
            if (!isInSharedFolder(new File(m_trailerFilePath))) {
                throw new IOException("The trailer file is not in the shared folder: " + m_trailerFilePath);
            }
            returnStream = new FileInputStream(m_trailerFilePath);
            resetTrailer();
            break;
        case TRAILER_CONCRETE:
            // We could have the actual bytes - create an input stream. Set the descriptor to none to avoid
            // re-reading the stream.
            m_trailerSourceDescriptor = TRAILER_NONE;
            if ((isRemote ? com.drabenix.remoteconnector.manager.ConnectionManager.LOCAL_PEER_ADDRESS : ConnectionManager.LOCAL_PEER_ADDRESS).equals(m_targetPeerAddress)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if(isRemote) baos.write(m_remoteDownloadManager.popDataHeader(getId()));
				else baos.write(m_downloadManager.popDataHeader(getId()));
				baos.write(m_trailerData);
                data = baos.toByteArray();
            } else {
                data = m_trailerData;
            }
            returnStream = new ByteArrayInputStream(data);
            resetTrailer();
            break;
        default:
        	// No trailer: return an empty stream.
        	returnStream = new ByteArrayInputStream(new byte[0]);
        }
        return returnStream;
    }


    /**
     * Clears the trailer data, file path and embedded size held by this Message.
     * This function is mainly used to allow memory-efficient Message processing.
     */
    public final void resetTrailer() {
        m_trailerData = null;
        m_trailerFilePath = null;
        m_embeddedDataSize = 0;
    }



    /**
     * Used to determine which machine initiated this Message.
     *
     * @return The source address.
     */
    public final PeerAddress getSourcePeerAddress() {
        return m_sourcePeerAddress;
    }

    /**
     * Used to determine which machine this Message is targeted towards.
     *
     * @return The target address.
     */
    public final PeerAddress getTargetPeerAddress() {
        return m_targetPeerAddress;
    }

    /**
     * This functionality is provided here for forwarding use.
     *
     * @param peerAddress The new target PeerAddress.
     */
    public final void setTargetPeerAddress(PeerAddress peerAddress) {
        m_targetPeerAddress = peerAddress;
    }

    /**
     * When the message is going to be Asynchronous, it is not ready to be sent until 'isPending'
     * returns false.
     */
    public final boolean isPending() {
        return m_isPending;
    }

    /**
     * Allows a message to be flagged as pending or not.
     */
    public final void setPending(boolean isPending) {
        m_isPending = isPending;
    }


    /**
     * Used internally.
     */

    public final short getTrailerSourceDescriptor() {
        return m_trailerSourceDescriptor;
    }

    public final int getEmbeddedTrailerSize() {
        return m_embeddedDataSize;
    }

    public final String getTrailerFilePath() {
        return m_trailerFilePath;
    }

    /**
     * Binds the supplied output stream to this message as the sink for the return value.
     *
     * @param stream The stream that receives the response.
     */
    public final void setBoundResponseStream(OutputStream stream) {
        m_boundOutputStream = stream;
    }

    /**
     * Returns the bound response stream.
     *
     * @return The bound stream, or null if none was set.
     */
    public final OutputStream getBoundResponseStream() {
        return m_boundOutputStream;
    }

    /**
     * Allows api users to tweak the max number of bytes to reside in the message object.
     *
     * @param newLength The new limit; values not above zero restore the default.
     */
    public static final void setMaxConcreteDataLength(int newLength) {
        if (newLength > 0) {
            Message.MAX_CONCRETE_DATA_LENGTH = newLength;
        } else {
            Message.MAX_CONCRETE_DATA_LENGTH = Message.DEFAULT_MAX_CONCRETE_DATA_LENGTH;
        }
    }


    /**
     * True when source and target are on the same host, so a file can be passed by its path
     * instead of pumping the data via remote streams.
     */

    private final boolean isSharedFileSystem() {
        String sourceMachine = m_sourcePeerAddress.getRemoteHost();
        return(m_targetPeerAddress.getRemoteHost().equals(sourceMachine));
    }

    /**
     * True when the file lies in the folder that both ends of a shared file system use for
     * file trailers, the temporary folder.
     */

    private static final boolean isInSharedFolder(File file) throws IOException {
        String folder = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath() + File.separator;
        return(file.getCanonicalPath().startsWith(folder));
    }

    private final InputStream getRemoteTrailer() {
        InputStream returnStream = null;
        if (getMode() == Message.MODE_BOUND 
        	|| (isRemote ? com.drabenix.remoteconnector.manager.ConnectionManager.LOCAL_PEER_ADDRESS : ConnectionManager.LOCAL_PEER_ADDRESS).equals(m_targetPeerAddress)) {
            // Local transfer.
          	if(isRemote) returnStream = m_remoteDownloadManager.popDataStream(m_id);
        	else returnStream = m_downloadManager.popDataStream(m_id);
            resetTrailer();
        } else {
            // Remote transfer.
            try {
            	if(isRemote) returnStream = m_remoteConnectionManager.requestTrailer(this);
            	else returnStream = m_connectionManager.requestTrailer(this);
            } catch (IllegalArgumentException iae) {
                // Fall back to an empty stream.
                returnStream = null;
            }
        }
		if(returnStream != null) return returnStream;
		return new ByteArrayInputStream(new byte[0]);
    }

    private final void storeInputStream(InputStream inputStream) {
    	if(isRemote) m_remoteDownloadManager.addDataStream(m_id, inputStream);
    	else m_downloadManager.addDataStream(m_id, inputStream);
    }
	
	/**
	 * Stores byte data in the download manager for this message
	 * @param data bytes to store in the download manager
	 */
	private final void storeDataHeader(byte[] data){
		if(isRemote) m_remoteDownloadManager.addDataHeader(m_id, data);
		else m_downloadManager.addDataHeader(m_id, data);
    }


    /**
     * Custom serialization implementation.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readExternal(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        writeExternal(out);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerializationHelper.writeString(m_id, out);
        out.writeShort(m_mode);  
        out.writeShort(m_operation); 
        SerializationHelper.writeString(m_targetPeerAddress.getRemoteHost(), out);
        SerializationHelper.writeString(m_targetPeerAddress.getRemotePort(), out);
        SerializationHelper.writeString(m_targetPeerAddress.getListenPort(), out);
        SerializationHelper.writeString(m_sourcePeerAddress.getRemoteHost(), out);
        SerializationHelper.writeString(m_sourcePeerAddress.getRemotePort(), out);
        SerializationHelper.writeString(m_sourcePeerAddress.getListenPort(), out);
        out.writeObject(m_messageObject);
        out.writeShort(m_trailerSourceDescriptor);
        SerializationHelper.writeString(m_trailerFilePath, out);
        out.writeObject(m_trailerData);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_id = SerializationHelper.readString(in);
        m_mode = in.readShort();
        m_operation = in.readShort();
        m_targetPeerAddress = new PeerAddress(
                SerializationHelper.readString(in),
                SerializationHelper.readString(in),
                SerializationHelper.readString(in));
        m_sourcePeerAddress = new PeerAddress(
                SerializationHelper.readString(in),
                SerializationHelper.readString(in),
                SerializationHelper.readString(in));
        m_messageObject = (Serializable) in.readObject();
        m_trailerSourceDescriptor = in.readShort();
        m_trailerFilePath = SerializationHelper.readString(in);
        m_trailerData = (byte[])in.readObject();
    }

    /**
     * Required for Externalizable.
     */
    public Message() {}
}
