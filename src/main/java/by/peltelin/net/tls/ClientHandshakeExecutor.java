/*
 * Runs the client side of a TLS handshake over a socket's record streams, either resuming a cached
 * session or negotiating a new one. doHandshake looks up a session by peer address and port in the
 * socket's session context, then calls doAbbreviatedHandshake for a valid match or doFullHandshake
 * otherwise; renewHandshake runs a full handshake after reading a HelloRequest. Each path sends a
 * ClientHello, reads the ServerHello and checks it in processServerHello. It then either swaps
 * ChangeCipherSpec and Finished, or walks through server certificate, key exchange and optional
 * client authentication. Fields carry state between these steps: the extensions offered, the
 * CertificateRequest contents and the chosen client alias, alongside the inherited session,
 * randoms and master secret generator.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.x500.X500Principal;

/**
 * Client-role executor. One instance can run the initial handshake and later renegotiations, so
 * per-handshake fields are cleared or overwritten each time a ClientHello is built or a
 * CertificateRequest is parsed.
 */
class ClientHandshakeExecutor extends HandshakeExecutor {

	/* ус UA1.7. Формат расширения */
	private List<Extension> extensionsSent = new ArrayList<Extension>();

	// у CertificateRequest получим
	private X500Principal certificateAuthorities[];
	/**
	 * Client certificate types from the server's CertificateRequest, set by
	 * parseCertificateRequest. getClientCertificates turns them into key type names for every
	 * suite except TLS_BDH_BDS_WITH_GOST28147_CFB_BHF.
	 */
	private CertificateRequest.ClientCertificateType clientCertificateTypes[];
	/**
	 * supported_signature_algorithms list copied from the CertificateRequest; replaced on every
	 * client-auth handshake.
	 */
	private SignatureAndHashAlgorithm signatureAndHashAlgorithms[];

	/**
	 * Alias picked by the key manager in getClientCertificates. sendCertificateVerify later looks
	 * up the private key by this alias, so sendCertificate must run before it. It can be null when
	 * no alias fits the request.
	 */
	private String clientAlias;

	/**
	 * Only hands the socket and record streams to the base class; no messages are exchanged until
	 * doHandshake or renewHandshake is called.
	 */
	ClientHandshakeExecutor(SSLSocket socket, RecordInputStream socketIn,
			RecordOutputStream socketOut) {
		super(socket, socketIn, socketOut);
	}

	/**
	 * The cache key is the peer's IP address text plus port, so sessions are shared per address,
	 * not per the hostname used to connect. init() is called before the lookup and fin() after the
	 * session is stored, bracketing both branches.
	 */
	@Override
	public void doHandshake() throws IOException {
		if (Util.isDebug()) {
			Util.log("Start handshake.");
			Util.log("Socket local: " + socket.getLocalSocketAddress());
		}

		if (Util.isDebugTime()) {
			Util.logTime("Socket local: " + socket.getLocalSocketAddress());
		}

		init();

		// 1. get session from cache
		String host = getSocketHost();
		int port = getSocketPort();
		session = socket.getSessionContext().getSession(host,
				port);

		// 2. if found - do abbreviated handshake
		if (session != null && session.isValid()) {
			if (Util.isDebug()) {
				Util.log("Valid session cache match found.");
				Util.log("Do abbreviated handshake.");
			}

			// If resumption fails with an IOException, the session is invalidated and removed from
			// the context before rethrowing, so the same failing session is not offered on the
			// next attempt. doAbbreviatedHandshake may itself fall back to a full handshake when
			// the server declines.
			try {
				session.notifyClientStarted(socket);
				doAbbreviatedHandshake();

			} catch (IOException e) {
				session.invalidate();
				socket.getSessionContext().removeSession(session);
				throw e;
			}

		} else {
			// 3. do full handshake
			if (Util.isDebug()) {
				Util.log("No valid session cache match found.");
			}

			// A cached session that exists but is no longer valid is dropped from the context
			// before a replacement is built.
			if (session != null && !session.isValid()) {
				if (Util.isDebug()) {
					Util.log("Found session is not valid. Remove session from context.");
				}
				// try to clean up
				socket.getSessionContext().removeSession(session);
			}

			// With session creation disabled and nothing resumable, the handshake stops with
			// SSLHandshakeException before any message is sent.
			if (!socket.getEnableSessionCreation()) {
				if (Util.isDebug()) {
					Util.log("Session creation disabled.");
				}
				throw new SSLHandshakeException(
						"Session creation disabled. No existing session to resume found.");
			}

			if (Util.isDebug()) {
				Util.log("Do full handshake.");
			}

			// The new session must exist before doFullHandshake, because processServerHello writes
			// the negotiated version, suite, compression and id into it. It enters the context
			// only after the whole handshake succeeds, so a failed attempt leaves no cache entry.
			session = new SSLSession(host, port);
			session.notifyClientStarted(socket);
			doFullHandshake();
			session.setSessionContext(socket.getSessionContext());
			socket.getSessionContext().putSession(session);
		}

		fin();
	}

	@Override
	public void renewHandshake(TLSText text) throws IOException {
		if (Util.isDebug()) {
			Util.log("Renew handshake.");
		}

		// for TLS_1 the renegotiation runs in the PENDING connection state
		if (socket.getChosenProtocolVersion() == ProtocolVersion.TLS_1)
			socket.setConnectionState(SSLSocket.ConnectionState.PENDING);
		// The renewal flag must be set before the ClientHello is built. With it set, the SCSV is
		// omitted, renegotiation_info carries the saved own verify data (TLS 1.2 and up), and
		// processServerHello compares the server's renegotiation_info against the saved verify
		// data instead of expecting it to be empty.
		socket.setRenewHandshake(true);
		init();

		// The current session is closed out and removed from the context, not resumed. A
		// renegotiation therefore always runs a full handshake on a brand-new session.
		if (session != null) {
			if (Util.isDebug()) {
				Util.log("Finishing using current session and removing from context.");
			}
			session.notifyClientFinished(socket);
			socket.getSessionContext().removeSession(session);
		}

		String host = getSocketHost();
		int port = getSocketPort();
		if (!socket.getEnableSessionCreation()) {
			if (Util.isDebug()) {
				Util.log("Session creation disabled.");
			}
			throw new SSLHandshakeException(
					"Session creation disabled. No existing session to resume found.");
		}

		if (Util.isDebug()) {
			Util.log("Do renew handshake.");
		}

		// Unlike doHandshake, the fresh session is also attached to the socket with setSession
		// before any message is exchanged.
		session = new SSLSession(host, port);
		socket.setSession(session);
		doRenewHandshake(text);
		session.setSessionContext(socket.getSessionContext());
		socket.getSessionContext().putSession(session);

		fin();
	}

	/**
	 * The HelloRequest is checked first; only after it passes does the full handshake start, so a
	 * wrong message ends the renewal with an unexpected_message alert before any ClientHello is
	 * sent.
	 */
	private void doRenewHandshake(TLSText text) throws IOException {
		receiveHelloRequest(text);
		doFullHandshake();
	}

	/**
	 * Ус RFC 5246 7.3. Handshake Protocol overview. Figure 1. Message flow for
	 * a full handshake + ус RFC 5246 7.4. Handshake Protocol <br>
	 * +- Entities + >> Flight of messages
	 */
	protected Handshake receiveHelloRequest(TLSText text) throws IOException {
		// << HelloRequest
		if (Util.isDebug()) {
			Util.log("Receive HelloRequest start.");
		}
		// The HelloRequest is parsed from the record fragment that triggered renewal, not from
		// handshakeIn. The new session has no version or suite yet; a HelloRequest needs neither.
		Handshake msg = Handshake.read(new ByteArrayInputStream(text.fragment),
				session.getProtocolVersion(), session.getCipherSuiteInt());

		// Any message type other than HelloRequest in this fragment ends the renewal with a fatal
		// unexpected_message alert.
		if (!msg.getType().equals(Handshake.Type.HELLO_REQUEST)) {
			if (Util.isDebug()) {
				Util.log("Handshake message HelloRequest expected. Received message: "
						+ msg.getType());
			}

			throw new AlertException(Alert.fatal("unexpected_message"), true);
		}

		if (Util.isDebug()) {
			Util.log("HelloRequest received.");
		}

		return msg;
	}

	/**
	 * Sends a ClientHello carrying the cached session id and suite, then lets the ServerHello
	 * choose the path. If all four session parameters are echoed back, the session is resumed.
	 * Otherwise the server has started a new session, and that same ServerHello drives
	 * continueFullHandshake on a fresh SSLSession.
	 */
	protected void doAbbreviatedHandshake() throws IOException {
		// >> ClientHello
		if (Util.isDebugTime()) {
			Util.logTime("handshake abbr hello write start");
		}
		sendAbbreviatedClientHello();
		// flushOutBuffer is called before the blocking ServerHello read; every outgoing flight in
		// this class ends with it before the next receive.
		flushOutBuffer();

		if (Util.isDebugTime()) {
			Util.logTime("handshake abbr hello write end, read start");
		}

		// << ServerHello ...
		ServerHello serverHello = receiveServerHello();
		if (isServerWilling2ResumeSession(serverHello)) {
			if (Util.isDebug()) {
				Util.log("Server is willing to resume session.");
				Util.log("Do abbreviated handshake.");
			}
			continueAbbreviatedHandshake(serverHello);

		} else {
			if (Util.isDebug()) {
				Util.log("Server is not willing to resume session. Remove session from context.");
			}
			// ClientHello response specifies session will not be reused
			// (that's why removing it from context)
			socket.getSessionContext().removeSession(session);

			if (!socket.getEnableSessionCreation()) {
				if (Util.isDebug()) {
					Util.log("Session creation disabled.");
				}
				throw new SSLHandshakeException(
						"Session creation disabled. No existing session to resume found.");
			}

			if (Util.isDebug()) {
				Util.log("Do full handshake.");
			}

			// A fresh session is created so processServerHello fills a new object rather than
			// overwriting the cached one. It is stored in the context only after
			// continueFullHandshake returns.
			session = new SSLSession(getSocketHost(), getSocketPort());

			continueFullHandshake(serverHello);
			session.setSessionContext(socket.getSessionContext());
			socket.getSessionContext().putSession(session);
		}
	}

	private int getSocketPort() {
		return socket.getPort();
	}

	private String getSocketHost() {
		return socket.getInetAddress().getHostAddress();
	}

	/**
	 * Ус RFC 5246 7.3. Handshake Protocol overview. Figure 1. Message flow for
	 * a full handshake + ус RFC 5246 7.4. Handshake Protocol <br>
	 * +- Entities + >> Flight of messages
	 */
	protected void doFullHandshake() throws IOException {
		// >> ClientHello
		if (Util.isDebugTime()) {
			Util.logTime("handshake full hello write start");
		}
		// sendClientHello picks the protocol version itself. The rest of the flow is shared with
		// the fallback from a declined resumption through continueFullHandshake.
		sendClientHello();
		flushOutBuffer();

		if (Util.isDebugTime()) {
			Util.logTime("handshake full hello write end, read start");
		}

		// << ServerHello ...
		ServerHello serverHello = receiveServerHello();
		continueFullHandshake(serverHello);
	}

	/**
	 * In a resumption the server sends ChangeCipherSpec and Finished first, so the client reads
	 * both before sending its own. processServerHello gets resume=true, which leaves the cached
	 * session parameters untouched.
	 */
	protected void continueAbbreviatedHandshake(ServerHello serverHello)
			throws IOException {
		// << [ChangeCipherSpec]
		// << Finished
		processServerHello(serverHello, true);
		receiveChangeCipherSpec();
		receiveFinished(true);

		// >> [ChangeCipherSpec]
		// >> Finished
		if (Util.isDebugTime()) {
			Util.logTime("handshake abbr hello read end, 2nd part write start");
		}
		sendChangeCipherSpec();
		sendFinished(true);
		flushOutBuffer();

		if (Util.isDebugTime()) {
			Util.logTime("handshake 2nd part write end");
		}
	}

	/**
	 * Order is fixed: ServerHello checks, server Certificate, ServerKeyExchange (skipped for the
	 * DHT suite), then one more message that picks the branch. In this full flow the client sends
	 * its Finished before reading the server's, the reverse of the abbreviated flow.
	 */
	protected void continueFullHandshake(ServerHello serverHello)
			throws IOException {
		processServerHello(serverHello, false);
		// << [Certificate] ...
		receiveCertificate();
		receiveServerKeyExchange();

		// << [CertificateRequest]* ... || << ServerHelloDone
		// тут читаем следующее сообщение для выбора последующих процедур
		// (ServerHelloDone или CertificateRequest)
		Handshake msg = Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
		// Dispatch on the peeked message. ServerHelloDone means no client authentication.
		// CertificateRequest leads to doClientAuthHandshake, which reads the ServerHelloDone
		// itself. Anything else is a fatal unexpected_message.
		if (msg.getType().equals(Handshake.Type.SERVER_HELLO_DONE)) {
			// plain handshake
			if (Util.isDebug()) {
				Util.log("ServerHelloDone received. Do plain handshake.");
			}

			// {ServerHelloDone received}
			// >> ClientKeyExchange
			if (Util.isDebugTime()) {
				Util.logTime("handshake hello read end, 2nd part write start");
			}

			doPlainHandshake();

		} else if (msg.getType().equals(Handshake.Type.CERTIFICATE_REQUEST)) {
			// client authentication
			if (Util.isDebug()) {
				Util.log("CertificateRequest received. Do client auth handshake.");
			}

			doClientAuthHandshake(msg);
		} else {
			if (Util.isDebug()) {
				Util.log("Handshake message ServerHelloDone or CertificateRequest expected.");
			}

			throw new AlertException(Alert.fatal("unexpected_message"), true);
		}

		// >> [ChangeCipherSpec]
		sendChangeCipherSpec();

		// >> Finished
		sendFinished(false);
		flushOutBuffer();
		if (Util.isDebugTime()) {
			Util.logTime("handshake 2nd part write end, read start");
		}

		// << [ChangeCipherSpec]
		receiveChangeCipherSpec();

		// << Finished
		receiveFinished(false);
		if (Util.isDebugTime()) {
			Util.logTime("handshake 2nd part read end");
		}
	}

	/**
	 * Builds the resumption ClientHello from the cached session's version, suite, compression
	 * method and id, not from the socket's current settings.
	 */
	private void sendAbbreviatedClientHello() throws IOException {
		if (Util.isDebug()) {
			Util.log("Send abbreviated ClientHello start.");
		}

		ProtocolVersion protocolVersion = session.getProtocolVersion();
		// чтоб небыло цельной 0
		SecureRandom secureRandom = null;
		try {
			// If the named SecureRandom algorithm is not available, the NoSuchAlgorithmException
			// is wrapped in an SSLHandshakeException that keeps the original as its cause.
			secureRandom = SecureRandom.getInstance("BelPrd");
		} catch (NoSuchAlgorithmException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);

			throw e1;
		}
		// The client random is a Unix time value plus 28 seed bytes, matching the TLS layout of a
		// 4-byte time and 28 random bytes. It is kept in clientRandom until processServerHello
		// hands its encoding to the master secret generator.
		clientRandom = new Random(Util.unixTime(), secureRandom
				.generateSeed(28));

		// resuming: offer only the cipher suite of the cached session
		List<CipherSuite> cipherSuites = new ArrayList<CipherSuite>();
		
		// Only the cached suite is offered. A server that declines resumption can therefore only
		// pick this suite, apart from the SCSV.
		cipherSuites.add(session.getCipherSuiteInt());
		
		// The SCSV is added only on an initial handshake at TLS 1.2 or higher. A renegotiation
		// signals through the renegotiation_info extension instead.
		if (!socket.isRenewHandshake() && protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0)
			cipherSuites.add(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV);

		//-----------------------
		// init extensions list: a renegotiation on this executor starts from an empty list
		extensionsSent.clear();
		
		// Ус RFC 6066. 3. Server Name Indication
		// IPv4 and IPv6 addresses are not permitted.
		String rawHostname = socket.getRawHostname();
		if (rawHostname != null && !Util.isIPv4Address(rawHostname) && !Util.isIPv6Address(rawHostname)) {
			HashMap<ServerNameExtension.NameType, Constructed> names = new HashMap<ServerNameExtension.NameType, Constructed>();
			names.put(ServerNameExtension.NameType.HOSTNAME, new ServerNameExtension.HostName(rawHostname));
			extensionsSent.add(new ServerNameExtension(names));
		}
		
		//ус RFC 5246 7.4.1.4.1. Signature Algorithms
		if (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0) {
			// Exactly one signature algorithm, BELT_WITH_BIGN, is advertised at TLS 1.2 and above.
			extensionsSent.add(new SignatureAlgorithmsExtension(Collections.singletonList(SignatureAndHashAlgorithm.BELT_WITH_BIGN)));
		}
		
		//RFC 5746. 3.5.  Client Behavior: Secure Renegotiation
		// on renegotiation the renegotiation_info extension carries the
		// saved client_verify_data
		// TLS v. 1.2 only
		if (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0 && socket.isRenewHandshake()) {
			RenegotiationInfoExtension ext = new RenegotiationInfoExtension(socket.getOwnVerify(), new byte[0]);
			extensionsSent.add(ext);
		}
		
		// Sending the cached id is what allows the server to recognise and resume the session.
		ClientHello clientHello = new ClientHello(protocolVersion, clientRandom,
				session.getIdInt(), cipherSuites,
				session.getCompressionMethod(), extensionsSent);

		Handshake msg = new Handshake(Handshake.Type.CLIENT_HELLO, clientHello);

		msg.write(handshakeOut);
		handshakeOut.flush();

		if (Util.isDebug()) {
			Util.log("Abbreviated ClientHello sent.");
			Util.log(clientHello.toString());
		}

		if (Util.isDebug()) {
			Util.log("MasterSecret client random set.");
		}
	}

	/**
	 * Resumption is accepted only if session id, protocol version, cipher suite and compression
	 * method all equal the cached ones. For example, a matching id with a different suite returns
	 * false and leads to a full handshake.
	 */
	private boolean isServerWilling2ResumeSession(ServerHello serverHello) {
		if (!session.getIdInt().equals(serverHello.getSessionID())) {
			return false;
		}

		if (!session.getProtocolVersion()
				.equals(serverHello.getProtocolVersion())) {
			return false;
		}

		if (!session.getCipherSuiteInt().equals(serverHello.getCipherSuite())) {
			return false;
		}

		if (!session.getCompressionMethod().equals(
				serverHello.getCompressionMethod())) {
			return false;
		}

		return true;
	}

	/**
	 * Builds the ClientHello for a new session: a fresh SSLSession.ID, every suite and compression
	 * method enabled on the socket, and the extensions chosen below.
	 */
	private void sendClientHello() throws IOException {
		if (Util.isDebug()) {
			Util.log("Send ClientHello start.");
		}

		// The version chosen here decides whether the SCSV, signature_algorithms and
		// renegotiation_info are included; each needs TLS 1.2 or higher.
		ProtocolVersion protocolVersion = socket.chooseProtocolVersion();
		if (Util.isDebugTime()) {
			Util.logTime("random gen start");
		}

		// чтоб небыло цельной 0
		SecureRandom secureRandom = null;

		try {
			secureRandom = SecureRandom.getInstance("BelPrd");
		} catch (NoSuchAlgorithmException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);

			throw e1;
		}

		if (Util.isDebugTime()) {
			Util.logTime("random gen instance");
		}

		clientRandom = new Random(Util.unixTime(), secureRandom
				.generateSeed(28));

		if (Util.isDebugTime()) {
			Util.logTime("random gen end");
		}

		SSLSession.ID sessionID = new SSLSession.ID();

		// offer all cipher suites enabled on the socket
		List<CipherSuite> cipherSuites = new ArrayList<CipherSuite>(socket
				.getEnabledCipherSuitesList());
		
		if (!socket.isRenewHandshake() && protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0)
			cipherSuites.add(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV);

		//-----------------------
		// init extensions list: a renegotiation on this executor starts from an empty list
		extensionsSent.clear();
		
		// Ус RFC 6066. 3. Server Name Indication
		// IPv4 and IPv6 addresses are not permitted.
		String rawHostname = socket.getRawHostname();
		if (rawHostname != null && !Util.isIPv4Address(rawHostname) && !Util.isIPv6Address(rawHostname)) {
			HashMap<ServerNameExtension.NameType, Constructed> names = new HashMap<ServerNameExtension.NameType, Constructed>();
			names.put(ServerNameExtension.NameType.HOSTNAME, new ServerNameExtension.HostName(rawHostname));
			extensionsSent.add(new ServerNameExtension(names));
		}
		
		//ус RFC 5246 7.4.1.4.1. Signature Algorithms
		if (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0) {
			extensionsSent.add(new SignatureAlgorithmsExtension(Collections.singletonList(SignatureAndHashAlgorithm.BELT_WITH_BIGN)));
		}
		
		//RFC 5746. 3.5.  Client Behavior: Secure Renegotiation
		// on renegotiation the renegotiation_info extension carries the
		// saved client_verify_data
		// TLS v. 1.2 only
		if (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0 && socket.isRenewHandshake()) {
			RenegotiationInfoExtension ext = new RenegotiationInfoExtension(socket.getOwnVerify(), new byte[0]);
			extensionsSent.add(ext);
		}
		
		// Compression methods come from the socket's enabled list; processServerHello later checks
		// the server's pick against the same enabled set.
		ClientHello clientHello = new ClientHello(protocolVersion, clientRandom,
				sessionID, cipherSuites, socket.getEnabledCompressionMethodsList(), extensionsSent);

		Handshake msg = new Handshake(Handshake.Type.CLIENT_HELLO, clientHello);

		msg.write(handshakeOut);
		handshakeOut.flush();

		if (Util.isDebug()) {
			Util.log("ClientHello sent.");
			Util.log(clientHello.toString());
		}

		if (Util.isDebug()) {
			Util.log("MasterSecret initialized.");
		}
	}

	/**
	 * ServerHello is parsed with null version and suite, because none has been negotiated yet. Any
	 * other body, including a null one, causes a fatal unexpected_message.
	 */
	private ServerHello receiveServerHello() throws IOException {
		if (Util.isDebug()) {
			Util.log("Receive ServerHello start.");
		}

		Handshake msg = Handshake.read(handshakeIn, null, null);
		Handshake.Body body = msg.getBody();

		if (!(body instanceof ServerHello)) {
			if (Util.isDebug()) {
				Util.log("Handshake message ServerHello expected. Received message: "
						+ (body == null ? null : body.getClass().getName()));
			}

			throw new AlertException(Alert.fatal("unexpected_message"), true);
		}

		ServerHello result = (ServerHello) body;

		if (Util.isDebug()) {
			Util.log("ServerHello received.");
			Util.log(result.toString());
		}

		return result;
	}

	/**
	 * Checks the server's version, suite and compression, in that order, against what the socket
	 * enables; the first mismatch ends the handshake. It then records them in the session unless
	 * resuming, validates renegotiation_info and other extensions, and hands both randoms to the
	 * master secret generator.
	 */
	private void processServerHello(ServerHello serverHello, boolean resume)
			throws IOException {
		
		// версия
		if (!socket.isProtocolEnabled(serverHello.getProtocolVersion())) {
			// RFC 5246. c 7.4.1.3. Server Hello
			// If the version suggested by the
			// server is not supported by the client (or not acceptable),
			// the client MUST abort the handshake
			if (Util.isDebug()) {
				Util.log("Server choosed " + serverHello.getProtocolVersion()
						+ " protocol version"	+ " but client does not support it - sending PV alert");
			}

			throw new AlertException(Alert.fatal("protocol_version"), true);
		}
		// The chosen version is stored on the socket before the suite and compression checks. The
		// signature algorithm choice below reads it back.
		socket.setChosenProtocolVersion(serverHello.getProtocolVersion());
		
		// cipher suite
		if (!socket.isCipherSuiteEnabled(serverHello.getCipherSuite())) {
			if (Util.isDebug()) {
				Util.log("Server choosed " + serverHello.getCipherSuite()
						+ " cipher suite" + " but client does not support it - sending"	+ " HF alert");
			}

			throw new AlertException(Alert.fatal("handshake_failure"), true);
		}

		// compression method
		if (!socket.isCompressionMethodEnabled(serverHello.getCompressionMethod())) {
			if (Util.isDebug()) {
				Util.log("Server choosed " + serverHello.getCompressionMethod()
						+ " compression method" + " but client does not support it - sending"	+ " HF alert");
			}

			throw new AlertException(Alert.fatal("handshake_failure"), true);
		}

		// When resuming, these values already equal the cached ones (checked by
		// isServerWilling2ResumeSession), so the session is left as it is.
		if (!resume) {
			session.setProtocolVersion(serverHello.getProtocolVersion());
			session.setCipherSuite(serverHello.getCipherSuite());
			session.setCompressionMethod(serverHello.getCompressionMethod());
			session.setId(serverHello.getSessionID());
		}
		
		// в сервхелло алгоритмов хеширования нет поэтому ставим по дефолту
		// PS. у нас алгоритм всего один TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT
		if (socket.getChosenProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0)
			signatureAndHashAlgorithm = SignatureAndHashAlgorithm.BELT_WITH_BIGN;
		
		// ус RFC 5746. 3.3.  Client Behavior: Initial Handshake
        // The client MUST then verify that the length of the
        // "renegotiated_connection" field is zero, and if it is not, MUST
        // abort the handshake (by sending a fatal handshake_failure alert).
        // A server MUST include a "renegotiation_info" extension containing
        // the saved client_verify_data and server_verify_data in the
        // ServerHello.
		if (serverHello.getExtensions() != null) {
			
			// TLS v. 1.2 only
			if (serverHello.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0) {

				// The cast relies on getExtensionById returning a RenegotiationInfoExtension for
				// this id.
				RenegotiationInfoExtension ri = (RenegotiationInfoExtension) serverHello.getExtensionById(RenegotiationInfoExtension.ID);
				if (ri != null) {
					// нам пришел ексеншн, но мы ещё первый хендшейкаем. 
					if (!socket.isRenewHandshake()) {
						// не должно быть данных
						// только на первом хендшейке
						// The client MUST then verify that the length of the
						// "renegotiated_connection" field is zero, and if it is not, MUST
						// abort the handshake with a fatal handshake_failure alert.
						if (ri.getRenegotiatedConnection().length > 0) {
							if (Util.isDebug()) {
								Util.log("Non-zero renegotiated_connection length met"
										+ " - sending HF alert");
							}
							throw new AlertException(
									Alert.fatal("handshake_failure"), true);
						} else {
							// save for further use
							socket.setSecureRenegotiation(true);
						}
					} else {
						// renew handshake, check verifyes
						// The client MUST verify that the first part of the
						// "renegotiated_connection" field is equal to the saved
						// client_verify_data value, and the second part matches the
						// saved server_verify_data value. If they do not match, the
						// client MUST abort the handshake by sending a fatal
						// handshake_failure alert. For initial handshakes, the
						// server_verify_data value is empty.
						if (!socket.isSecureRenegotiation()) {
							if (Util.isDebug()) {
								Util.log("Unexpected RenegotiationInfoExtension"
										+ " in legacy renegotiation"
										+ " - sending HF alert");
							}
							
							throw new AlertException(Alert.fatal("handshake_failure"), true);
						}
						
						byte[] client_verify = socket.getOwnVerify();
						byte[] server_verify = socket.getPeerVerify();
						// The expected value is the saved client verify data followed by the saved
						// server verify data. For example, 12 bytes of each give a 24-byte value
						// to compare.
						byte[] ri_info = new byte[client_verify.length + server_verify.length];
						System.arraycopy(client_verify, 0, ri_info, 0, client_verify.length);
						System.arraycopy(server_verify, 0, ri_info, client_verify.length, server_verify.length);
						
						if (Util.isDebug()) {
							Util.log("Checking client_verify and server_verify: " + Util.toHexString(ri_info, ' '));
						}
						
						// Arrays.equals compares both length and content, so a truncated or padded
						// field also fails.
						boolean ok = Arrays.equals(ri_info, ri.getRenegotiatedConnection());
						
						if (!ok) {
							if (Util.isDebug()) {
								Util.log("renegotiated_connection field matches: " + ok
										+ " - sending HF alert");
							}
							
							throw new AlertException(
									Alert.fatal("handshake_failure"), true);
						}
						
						if (Util.isDebug()) {
							Util.log("renegotiated_connection field matches: " + ok);
						}
					}
				} else {
					// now no ri extension in hello
					// if this is the first handshake, non-strict mode is allowed
					// for legacy servers
					if (!socket.isRenewHandshake()) {
						// allowLegacyHelloMessages is inherited. It decides whether a server
						// without renegotiation support is accepted on the first handshake; if so,
						// the socket is marked as not using secure renegotiation.
						if (allowLegacyHelloMessages) {
							// legacy allowed, but we must consider this connection
							// as insecure
							socket.setSecureRenegotiation(false);

							if (Util.isDebug()) {
								Util.log("WARNING: no RenegotiationInfoExtension"
										+ " in ServerHello");
							}
						} else {
							if (Util.isDebug()) {
								Util.log("Legacy hello messages disallowed"
										+ " - sending HF alert");
							}

							throw new AlertException(
									Alert.fatal("handshake_failure"), true);
						}
					} else {
						// This is a secure renegotiation and expected RI extension
						// not found
						// so we need to break a handshake
						if (socket.isSecureRenegotiation()) {
							if (Util.isDebug()) {
								Util.log("Expected RenegotiationInfoExtension"
										+ " not found"
										+ " in secure renegotiation"
										+ " - sending HF alert");
							}

							throw new AlertException(
									Alert.fatal("handshake_failure"), true);
						}
					}
				}
			}
			
			// The client MUST check all ServerHello extensions, and if it
			// offered these extensions, validate their responses. If the
			// client detects any differences, it MUST generate a fatal
			// unsupported_extension alert and exit.
			for (Extension ext : serverHello.getExtensions()) {
				// renegotiation_info is skipped: it is checked above for TLSv1.2. Any other id the
				// client did not send is fatal unsupported_extension. Matching is by id only.
				if (ext.getId() != RenegotiationInfoExtension.ID
						&& !isExtensionSent(ext)) {
					if (Util.isDebug()) {
						Util.log("Found extension which wasnt present in ClientHello, id=" 
								+ ext.getId()
								+ " - sending UE alert");
					}

					throw new AlertException(
							Alert.fatal("unsupported_extension"), true);
				}
			}
		}
		
		// The generator type depends on the session's cipher suite (see
		// createMasterSecretGenerator), which is set by this point in both the resumed and
		// new-session cases.
		serverRandom = serverHello.getRandom();
		getMasterSecretGenerator().setClientRandom(
				clientRandom.getEncoded());
		getMasterSecretGenerator().setServerRandom(
				serverRandom.getEncoded());

		if (Util.isDebug()) {
			Util.log("ServerHello processed.");
		}
	}

	/**
	 * Matches by extension id only, with a linear scan of extensionsSent; contents are not
	 * compared.
	 */
	private boolean isExtensionSent(Extension ser) {
		for (Extension sent : extensionsSent) {
			if (sent.getId() == ser.getId()) 
				return true;
		}
		
		return false;
	}

	/**
	 * Reads the server Certificate. An empty or missing chain is a handshake_failure, and a trust
	 * manager rejection is a bad_certificate. Peer certificates are stored in the session only
	 * after the check passes.
	 */
	private void receiveCertificate() throws IOException {
		if (Util.isDebug()) {
			Util.log("Receive Certificate start.");
		}

		Handshake msg = Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
		Handshake.Body body = msg.getBody();

		if (!(body instanceof Certificate)) {
			if (Util.isDebug()) {
				Util.log("Handshake message Certificate expected. Received message: "
						+ (body == null ? null : body.getClass().getName()));
			}

			throw new AlertException(Alert.fatal("unexpected_message"), true);
		}

		Certificate certificate = (Certificate) body;

		if (Util.isDebug()) {
			Util.log("Certificate received.");
			Util.log(certificate.toString());
		}

		X509Certificate[] peerCerts = certificate.getCertificates();
		if (peerCerts == null || peerCerts.length == 0) {
			if (Util.isDebug()) {
				Util.log("Server certificate chain is empty.");
			}

			throw new AlertException(Alert.fatal("handshake_failure"), true);
		}

		// check peerCerts
		try {
			if (Util.isDebugTime()) {
				Util.logTime("peer certificate verify start");
			}

			// The auth type passed to the trust manager is the fixed string "UNKNOWN", not a value
			// derived from the suite.
			getTrustManager().checkServerTrusted(peerCerts, "UNKNOWN");
		
			if (Util.isDebugTime()) {
				Util.logTime("peer certificate verify end");
			}

			session.setPeerCertificates(peerCerts);

		} catch (CertificateException e) {
			if (Util.isDebug()) {
				Util.log("Peer certificates check failed.");
				e.printStackTrace();
			}

			throw new AlertException(Alert.fatal("bad_certificate"), true);
		}

		if (Util.isDebug()) {
			Util.log("Peer certificates successfully checked.");
		}

		// For the DHT suite, the server's static parameters come from the leaf certificate's
		// public key, since no ServerKeyExchange follows. The cast depends on
		// createMasterSecretGenerator returning ClientPreMasterSecretDHT for this suite.
		if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
			ClientPreMasterSecretDHT m = (ClientPreMasterSecretDHT) getMasterSecretGenerator();
			m.setServerParams(new ServerDHTParams(peerCerts[0].getPublicKey()));
		}
	}

	// ус UA1.7 7.4.3. Формат пакета ключей сервера.
	// если это TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT тогда скипаем
	private void receiveServerKeyExchange() throws IOException {
		if (Util.isDebug()) {
			Util.log("Receive ServerKeyExchange start.");
		}

		// Returns without reading for the DHT suite. For other suites the ServerKeyExchange is
		// read, its signature verified, and only then are its parameters passed to the generator.
		if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
			if (Util.isDebug()) {
				Util.log("Skip ServerKeyExchange receive.");
			}

			return;
		}
		
		Handshake msg = Handshake.read(handshakeIn,
				session.getProtocolVersion(), session.getCipherSuiteInt());
		Handshake.Body body = msg.getBody();

		if (!(body instanceof ServerKeyExchange)) {
			if (Util.isDebug()) {
				Util.log("Handshake message ServerKeyExchange expected. Received message: "
						+ (body == null ? null : body.getClass().getName()));
			}

			throw new AlertException(Alert.fatal("unexpected_message"), true);
		}

		ServerKeyExchange serverKeyExchange = (ServerKeyExchange) body;

		if (Util.isDebug()) {
			Util.log("ServerKeyExchange received.");
			Util.log(serverKeyExchange.toString());
		}

		verifyParams(serverKeyExchange.getParams(), serverKeyExchange.getSignature());

		// This cast matches createMasterSecretGenerator, which returns ClientPreMasterSecret for
		// TLS_BDH_BDS_WITH_GOST28147_CFB_BHF.
		ClientPreMasterSecret m = (ClientPreMasterSecret) getMasterSecretGenerator();
		m.setServerParams(serverKeyExchange.getParams());

		if (Util.isDebug()) {
			Util.log("ServerKeyExchange processed.");
		}
	}

	// ус UA1.7. 7.5.2. Формат подписи
	private void verifyParams(ServerBDHParams parms, byte[] signature) throws IOException {
		// prepare to be verified
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The signed data is P, G and Va written back to back in that order, with no length
		// prefixes.
		baos.write(parms.getParamP());
		baos.write(parms.getParamG());
		baos.write(parms.getParamVa());

		byte[] paramsEnc = baos.toByteArray();

		if (Util.isDebug()) {
			Util.log("ServerKeyExchange TBS: " + Util.toHexString(paramsEnc, ' '));
		}

		// переламываем подпись
		byte[] signatureReversed = signature.clone();
		Util.reverse(signatureReversed);

		if (Util.isDebug()) {
			Util.log("ServerKeyExchange signature: " + Util.toHexString(signature, ' '));
			Util.log("ServerKeyExchange signature reversed: " + Util.toHexString(signatureReversed, ' '));
		}

		// первый сертификат - сертификат сервера по RFC5246 7.4.2
		X509Certificate peerCertificate = (X509Certificate) session.getPeerCertificates()[0];

		try {
			// The signature algorithm name is picked from the server key's algorithm: "Bign" (any
			// case) or the given OID string selects "AvBhfWithBign", and any other key selects
			// "AvBhfWithAvBds".
			String algorithm = peerCertificate.getPublicKey().getAlgorithm();
			String signAlg = null;

			// для PublicKeyBign.getAlgorithm() может быть Bign или OID
			if (algorithm.equalsIgnoreCase("Bign")
					|| algorithm.equalsIgnoreCase("1.2.112.0.2.0.34.101.45.2.1")) {
				signAlg = "AvBhfWithBign";
			} else {
				signAlg = "AvBhfWithAvBds";
			}

			Signature s = Signature.getInstance(signAlg);
			s.initVerify(peerCertificate);
			s.update(paramsEnc);

			// A false verify result, and any JCA exception below, become an SSLHandshakeException
			// that keeps the original exception as its cause.
			if (!s.verify(signatureReversed)) {
				throw new SSLHandshakeException("ServerKeyExchange parameters signature is not valid.");
			}

		} catch (NoSuchAlgorithmException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);

			throw e1;

		} catch (InvalidKeyException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);

			throw e1;

		} catch (SignatureException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);

			throw e1;
		}

		if (Util.isDebug()) {
			Util.log("ServerKeyExchange parameters signature verified.");
		}
	}

	/**
	 * Without client authentication, only ClientKeyExchange is sent after the master secret is set
	 * up.
	 */
	private void doPlainHandshake() throws IOException {
		initMasterSecret();
		sendClientKeyExchange();
	}

	/**
	 * Handles the client authentication flow after a CertificateRequest was
	 * received.
	 */
	private void doClientAuthHandshake(Handshake msg) throws IOException {
		if (Util.isDebugTime()) {
			Util.logTime("handshake auth start");
		}

		// Follows the TLS client-auth order: Certificate, ClientKeyExchange, then
		// CertificateVerify. CertificateVerify comes last so the signed handshake data covers the
		// messages before it.
		parseCertificateRequest(msg);
		receiveServerHelloDone();
		if (Util.isDebugTime()) {
			Util.logTime("handshake hello read end, 2nd part write start");
		}
		sendCertificate();
		initMasterSecret();
		sendClientKeyExchange();
		sendCertificateVerify();

		if (Util.isDebugTime()) {
			Util.logTime("handshake auth end");
		}
	}

	private void initMasterSecret() {
		// The master secret is generated only while the session has none, so repeated calls keep
		// the first value.
		if (session.getMasterSecret() == null) {
			PreMasterSecret m = getMasterSecretGenerator();
			session.setMasterSecret(m.generate());

			if (Util.isDebug()) {
				Util.log("MasterSecret generated.");
			}
		}
	}

	private void parseCertificateRequest(Handshake msg) throws IOException {
		if (Util.isDebug()) {
			Util.log("Process CertificateRequest.");
		}

		// The unchecked cast is safe only because continueFullHandshake calls this method just for
		// a CERTIFICATE_REQUEST message.
		CertificateRequest certRequest = (CertificateRequest) msg.getBody();

		if (Util.isDebug()) {
			Util.log("CertificateRequest parsed.");
			Util.log(certRequest.toString());
		}

		certificateAuthorities = certRequest.getCertificateAuthorities();
		clientCertificateTypes = certRequest.getCertificateTypes();
		signatureAndHashAlgorithms = certRequest.getSupportedSignatureAlgorithms();
	}

	private void receiveServerHelloDone() throws IOException {
		Handshake msg = Handshake.read(handshakeIn,
				session.getProtocolVersion(), session.getCipherSuiteInt());

		if (msg.getType() != Handshake.Type.SERVER_HELLO_DONE) {
			if (Util.isDebug()) {
				Util.log("Handshake message ServerHelloDone expected. Received message: "
						+ msg.getType());
			}

			throw new AlertException(Alert.fatal("unexpected_message"), true);
		}
	}

	private void sendCertificate() throws IOException {
		if (Util.isDebug()) {
			Util.log("Send Certificate start.");
		}

		// The chain actually sent, which may be empty, is recorded as the session's local
		// certificates.
		X509Certificate[] clientCertificates = getClientCertificates();
		session.setLocalCertificates(clientCertificates);
		Certificate certificate = new Certificate(clientCertificates);

		Handshake msg = new Handshake(Handshake.Type.CERTIFICATE, certificate);

		msg.write(handshakeOut);
		handshakeOut.flush();

		if (Util.isDebug()) {
			Util.log("Certificate sent.");
			Util.log(certificate.toString());
		}
	}

	private X509Certificate[] getClientCertificates() throws SSLHandshakeException {
		// select suitable key types
		String types[];
		// тут если мы принудительно обязаны были взять бельтовые
		if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
			types = DEFAULT_KEY_TYPES.clone();

		// а вот если пришло с сервера
		} else {
			types = new String[clientCertificateTypes.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = clientCertificateTypes[i].getAlgorithm();
			}
		}

		// choose certificates
		clientAlias = getKeyManager().chooseClientAlias(types,
				certificateAuthorities, socket);

		if (Util.isDebug()) {
			Util.log("Client alias = " + clientAlias + ".");
		}

		X509Certificate result[] = null;

		if (clientAlias != null) {
			result = getKeyManager().getCertificateChain(clientAlias);
		}

		// With no alias or no chain, an empty certificate list is sent rather than failing here.
		if (result == null) {
			result = new X509Certificate[0];
		}

		if (Util.isDebug()) {
			Util.log("Client certificates:");
			if (result.length == 0) {
				Util.log("Empty certificate chain.");
			}

			for (int i = 0; i < result.length; i++) {
				Util.log("#" + i + ":\r\n" + "SubjectDN = "
						+ result[i].getSubjectDN() + "\r\nIssuerDN = "
						+ result[i].getIssuerDN() + "\r\nSN = "
						+ result[i].getSerialNumber());
			}
		}

		return result;
	}

	private void sendClientKeyExchange() throws IOException {
		if (Util.isDebug()) {
			Util.log("Send ClientKeyExchange.");
		}

		// The key exchange parameters come from the master secret generator, which
		// initMasterSecret has already used.
		Constructed params = getMasterSecretGenerator().getClientParams();

		ClientKeyExchange clientKeyExchange = new ClientKeyExchange(params);
		Handshake msg = new Handshake(Handshake.Type.CLIENT_KEY_EXCHANGE, clientKeyExchange);

		msg.write(handshakeOut);
		handshakeOut.flush();

		if (Util.isDebug()) {
			Util.log("ClientKeyExchange sent.");
			Util.log(clientKeyExchange.toString());
		}
	}

	private void sendCertificateVerify() throws IOException {
		if (Util.isDebug()) {
			Util.log("Send CertificateVerify.");
		}

		// If no private key is available for the chosen alias, no CertificateVerify is sent and
		// the handshake continues.
		PrivateKey clientPrivateKey = getKeyManager().getPrivateKey(clientAlias);
		if (clientPrivateKey == null) {
			if (Util.isDebug()) {
				Util.log("Skip CertificateVerify: no private key selected.");
			}
			return;
		}

		CertificateVerify certificateVerify = new CertificateVerify(
				signHandshakeMsgsBuffer(clientPrivateKey),
				signatureAndHashAlgorithm);
		Handshake msg = new Handshake(Handshake.Type.CERTIFICATE_VERIFY, certificateVerify);

		msg.write(handshakeOut);
		handshakeOut.flush();

		if (Util.isDebug()) {
			Util.log("CertificateVerify sent.");
			Util.log(certificateVerify.toString());
		}
	}

	private byte[] signHandshakeMsgsBuffer(PrivateKey clientPrivateKey) throws SSLHandshakeException {
		if (Util.isDebug()) {
			Util.log("Sign sent/received handshake data.");
		}

		// Everything signed is the accumulated handshake data returned by getHandshakeMsgsBuffer
		// at this point.
		byte[] data = getHandshakeMsgsBuffer();

		if (Util.isDebugData()) {
			Util.log("Handshake messages TBS: " + Util.toHexString(data, ' ', 16));
		}

		byte[] result = null;
		try {
			String signAlg = null;
			// For the BDH/GOST suite the algorithm follows the private key ("Bign" or otherwise),
			// and the signature bytes are reversed after signing, mirroring the reversal in
			// verifyParams. For the DHT suite the name comes from signatureAndHashAlgorithm set in
			// processServerHello.
			if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
				if (clientPrivateKey.getAlgorithm().equalsIgnoreCase("Bign")) {
					signAlg = "AvBhfWithBign";
				} else {
					signAlg = "AvBhfWithAvBds";
				}
				
			} else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
				signAlg  = signatureAndHashAlgorithm.getAlgorithm();
			}

			Signature s = Signature.getInstance(signAlg);
			s.initSign(clientPrivateKey);
			s.update(data);

			result = s.sign();
			
			if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
				Util.reverse(result);
			}

		} catch (NoSuchAlgorithmException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);

			throw e1;

		} catch (InvalidKeyException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);

			throw e1;

		} catch (SignatureException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);

			throw e1;
		}

		if (Util.isDebug()) {
			Util.log("Sent/received handshake data is signed.");
		}

		return result;
	}

	/**
	 * Picks the pre-master secret implementation from the session's cipher suite. Only the two
	 * suites handled in this class are supported; any other suite throws IllegalStateException.
	 */
	@Override
	protected PreMasterSecret createMasterSecretGenerator() {
		if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)
			return new ClientPreMasterSecret();
		else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) 
			return new ClientPreMasterSecretDHT();
		else
			throw new IllegalStateException("dont know how to create master secret generator");
	}

}
