package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * STAND-IN, not part of RCC: plays the Banana Pi nodes that RCC commands, so that RCC's jobs can
 * run on this machine. Node i has the loopback address 127.0.0.(i+2) and a MAC derived from it.
 * Each node answers RCC's scan (UDP 0x12 0x34 on the configured port at 127.0.0.1) by connecting
 * to RCC's TCP port, sends alive messages with this machine's CPU load, echoes every command as
 * an output line and answers it with control messages, and serves SFTP on port 22 of its own
 * address into target/nodes/&lt;address&gt;. Links for the discovery protocol come from
 * stubs/topology.json. It never runs a received command.
 *
 * Start: stubs/nodes.sh [number of nodes, default 3]
 */
public class StandInNodes {
	private static final char STX = 0x02, ETX = 0x03, DLE = 0x10;

	private final List<Node> nodes = new ArrayList<>();
	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
	private final String user, password;
	private final int port;
	private final JsonObject topology;
	private DatagramSocket scanSocket;

	public StandInNodes(Path config, Path topologyFile) throws IOException {
		JsonObject c = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
		user = c.get("remoteuser").getAsString();
		password = c.get("remotepassword").getAsString();
		port = Integer.parseInt(c.get("port").getAsString());
		topology = JsonParser.parseString(Files.readString(topologyFile)).getAsJsonObject();
	}

	public static void main(String[] args) throws Exception {
		StandInNodes s = new StandInNodes(Paths.get("stubs/config.json"), Paths.get("stubs/topology.json"));
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 3, Paths.get("target/nodes"));
		System.out.println("Stand-in nodes ready: " + s.nodes.size() + " nodes, scan port " + s.port);
	}

	/** Starts n nodes, their SFTP servers (files under root/&lt;address&gt;) and the scan listener. */
	public void start(int n, Path root) throws IOException {
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(root.resolve("hostkey.ser"));
		for (int i = 0; i < n; i++) {
			Node node = new Node("127.0.0." + (i + 2));
			Path home = root.resolve(node.ip);
			Files.createDirectories(home);
			node.sftp = SshServer.setUpDefaultServer();
			node.sftp.setHost(node.ip);
			node.sftp.setPort(22);
			node.sftp.setKeyPairProvider(hostKey);
			node.sftp.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
			node.sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
			node.sftp.setFileSystemFactory(new VirtualFileSystemFactory(home.toAbsolutePath()));
			node.sftp.start();
			nodes.add(node);
		}
		scanSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		Thread scan = new Thread(this::listenForScans, "stand-in scan listener");
		scan.setDaemon(true);
		scan.start();
		timer.scheduleAtFixedRate(() -> nodes.forEach(Node::sendAlive), 2, 2, TimeUnit.SECONDS);
	}

	public void stop() throws IOException {
		timer.shutdownNow();
		scanSocket.close();
		for (Node node : nodes) {
			node.close();
			node.sftp.stop(true);
		}
	}

	private void listenForScans() {
		byte[] buf = new byte[16];
		while (!scanSocket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				scanSocket.receive(p);
				if (p.getLength() == 2 && buf[0] == 0x12 && buf[1] == 0x34) {
					for (Node node : nodes) {
						node.connect(p.getAddress());
					}
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private static int cpuLoad() {
		double load = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
		return (int) Math.round(Math.max(0, load) * 100);
	}

	/** One stand-in node: its RCC connection and its state. */
	private class Node {
		final String ip, name, mac;
		SshServer sftp;
		Socket socket;
		OutputStream out;
		final Map<String, String> configEntries = new HashMap<>();
		final Set<String> running = new HashSet<>();

		Node(String ip) {
			this.ip = ip;
			int octet = Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
			name = String.format("BPi%03d", octet);
			mac = String.format("02:00:7f:00:00:%02x", octet);
		}

		synchronized void connect(InetAddress rcc) {
			if (socket != null && !socket.isClosed()) {
				return;
			}
			try {
				Socket s = new Socket();
				s.bind(new InetSocketAddress(ip, 0));
				s.connect(new InetSocketAddress(rcc, port), 3000);
				socket = s;
				out = s.getOutputStream();
				Thread reader = new Thread(() -> read(s), "stand-in " + ip);
				reader.setDaemon(true);
				reader.start();
				send("<csreq>");
			} catch (IOException e) {
				System.err.println(ip + ": cannot connect to RCC: " + e.getMessage());
			}
		}

		synchronized void close() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				// already closed
			}
		}

		/** RCC frames each message as STX text ETX; a node adds a newline after ETX. */
		synchronized void send(String text) {
			if (socket == null || socket.isClosed()) {
				return;
			}
			try {
				out.write((STX + text + ETX + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void sendAlive() {
			send("<alive> " + cpuLoad());
		}

		void output(String text) {
			Instant now = Instant.now();
			send("[N<" + name + ">][T<" + (now.getEpochSecond() * 1_000_000 + now.getNano() / 1000) + ">]" + text);
		}

		/** A control message: its fields quoted and joined with ';', wrapped in DLE ... DLE. */
		void control(String... fields) {
			send(DLE + "\"" + String.join("\";\"", fields) + "\"" + DLE);
		}

		void read(Socket s) {
			StringBuilder message = null;
			try (InputStream in = s.getInputStream()) {
				int b;
				while ((b = in.read()) >= 0) {
					if (b == STX) {
						message = new StringBuilder();
					} else if (b == ETX && message != null) {
						handle(message.toString());
						message = null;
					} else if (message != null) {
						message.append((char) b);
					}
				}
			} catch (IOException e) {
				// connection closed
			}
			close();
		}

		void handle(String text) {
			if (text.equals("<alive>")) {
				sendAlive();
				return;
			}
			if (text.equals("adieu")) {
				close();
				return;
			}
			if (text.startsWith("_sync ")) {
				output("clock sync: RCC time " + text.substring(6) + " ns");
				return;
			}
			int cut = text.lastIndexOf(' ');
			String id = text.substring(cut + 1);
			if (cut < 0 || !id.matches("ID\\d{3}")) {
				output("no command id: " + text);
				return;
			}
			String command = text.substring(0, cut).trim();
			output(command);
			answer(id, command, command.split(" +"));
		}

		void answer(String id, String command, String[] w) {
			switch (w[0]) {
			case "getc":
				control(id, "S", w.length > 1 && configEntries.containsKey(w[1]) ? "success" : "fail", command);
				return;
			case "setc":
				if (w.length > 2) {
					configEntries.put(w[1], w[2]);
				}
				break;
			case "pstart":
				running.add(w.length > 1 ? w[1] : "");
				break;
			case "pstop":
				running.remove(w.length > 1 ? w[1] : "");
				break;
			case "Faban":
				if (w.length > 1 && w[1].equals("status")) {
					control(id, running.contains("Faban") ? "active" : "inactive");
				} else if (w.length > 1 && w[1].equals("resetrouting")) {
					control(id, "resetted");
				}
				break;
			case "DiscoveryProtocol":
				if (w.length > 1 && w[1].equals("discover")) {
					discover(id);
				}
				break;
			case "status": case "getconfig": case "setconfig": case "compile": case "compilelib":
			case "clean": case "cleanlib": case "start": case "stop": case "ssh": case "exit":
			case "shutdown": case "deletec": case "pcompile": case "prestart": case "pstatus":
			case "locexit": case "setsystemclock":
				break;
			default:
				if (!(w.length > 1 && w[1].startsWith("fi_jn_"))) {
					control(id, "S", "error", "unknown command: " + command);
					return;
				}
			}
			control(id, "S", "success", command);
		}

		/** Its MAC, then one record for each link of stubs/topology.json whose other end is running. */
		void discover(String id) {
			control(id, "myMac", mac);
			for (JsonElement e : topology.getAsJsonArray("links")) {
				JsonObject a = e.getAsJsonObject().getAsJsonObject("A");
				JsonObject b = e.getAsJsonObject().getAsJsonObject("B");
				if (b.get("node").getAsString().equals(ip)) {
					JsonObject t = a;
					a = b;
					b = t;
				}
				Node peer = find(b.get("node").getAsString());
				if (a.get("node").getAsString().equals(ip) && peer != null) {
					control(id, "rx_" + a.get("port").getAsInt(), peer.mac, "tx_" + b.get("port").getAsInt());
				}
			}
		}
	}

	private Node find(String ip) {
		for (Node node : nodes) {
			if (node.ip.equals(ip)) {
				return node;
			}
		}
		return null;
	}
}
