import com.drabenix.remoteconnector.jca.cci.ConnectionSpecImpl;
import com.drabenix.remoteconnector.jca.cci.EISInteractionSpec;
import com.drabenix.remoteconnector.jca.cci.RequestRecord;
import com.drabenix.remoteconnector.jca.cci.ResponseRecord;
import com.drabenix.remoteconnector.jca.cci.ResultSet;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionFactoryImpl;

import java.io.InputStream;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

/**
 * Runs one query through the remoteconnector adapter, without an application server:
 * java -cp target/classes:$(cat target/cp.txt) examples/RemoteConnectorExample.java HOST PORT USER PASSWORD 'QUERY'
 */
public class RemoteConnectorExample {
	public static void main(String[] args) throws Exception {
		try {
			// The adapter's factory for the server's host and port (-1: the client listens on no port).
			ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl(args[0], Integer.parseInt(args[1]), -1);
			ConnectionFactory factory = (ConnectionFactory) mcf.createConnectionFactory();
			// The server signs the user in; a wrong password is a javax.resource.spi.SecurityException.
			Connection connection = factory.getConnection(new ConnectionSpecImpl(args[2], args[3]));
			Interaction interaction = connection.createInteraction();
			ResponseRecord response = (ResponseRecord) interaction.execute(EISInteractionSpec.QUERY, new RequestRecord.Query(args[4]));
			ResultSet result = response.getResultSet();
			InputStream in = result.getBinaryStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				System.out.write(buffer, 0, n);
			System.out.println();
			// A statement the server rejects comes back as a warning on the result.
			if (result.getWarnings() != null)
				System.err.println("Warning: " + result.getWarnings().getMessage());
			result.close();
			interaction.close();
			connection.close();
		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
		// The adapter's messaging threads keep running; end the program here.
		System.exit(0);
	}
}
