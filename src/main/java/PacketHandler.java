import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Writes the body of a request and reads the body of its reply, both by command id.
 */
public interface PacketHandler {

    public void write(int cmd, DataOutputStream out);

    public void read(int cmd, DataInputStream in);
}
