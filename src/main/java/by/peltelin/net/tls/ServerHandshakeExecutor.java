package by.peltelin.net.tls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;
import javax.security.cert.X509Certificate;

/**
 * Each instance holds one server identity: the alias, private key and certificate chain are fixed
 * in the constructor and used for every handshake step this executor runs, as is the legacy-only
 * flag derived from the key's algorithm.
 */
class ServerHandshakeExecutor extends HandshakeExecutor {

	/**
	 * Number of random bytes in a newly generated session ID; 32 is the largest session_id length
	 * the TLS wire format allows, and generateSessionID fills exactly this many bytes.
	 */
	private static final int SESSION_ID_LENGTH = 32;

	/**
	 * Key type string passed to chooseServerAlias together with a null issuer list, so the alias
	 * is picked by key type alone, with no restriction on the issuing authority.
	 */
	private static final String KEY_ALG = "1.3.6.1.4.1.12656.1.37";

	private static final boolean DESTROY_OUTDATED_SOCKETS = false;

	/**
	 * Read once when the class is loaded; only the presence of the property matters, not its
	 * value. When it is present, a server certificate outside its validity period produces a
	 * warning on standard error instead of a failed construction.
	 */
	private static final boolean allowInvalidServerCertificate = System
			.getProperty("by.peltelin.net.tls.allowInvalidServerCertificate") != null;

	/**
	 * Created at the end of the constructor and used only by generateSessionID, so every
	 * full-handshake session ID comes from this single generator instance.
	 */
	private SecureRandom sessionIDGenerator;

	private String serverAlias;

	/**
	 * Looked up by serverAlias. It is read by checkOnlyLegacyCipherSuiteAllowed for its algorithm,
	 * by signParams to sign ServerKeyExchange, and by createMasterSecretGenerator for the DHT
	 * suite.
	 */
	private PrivateKey serverPrivateKey;

	/**
	 * Guaranteed non-null and non-empty after construction; element 0 is treated as the server's
	 * own certificate for the validity check and as the source of the public key for the DHT
	 * generator.
	 */
	private java.security.cert.X509Certificate[] serverCertificateChain;

	/**
	 * When true, every full handshake is forced to TLS 1.0 with
	 * TLS_BDH_BDS_WITH_GOST28147_CFB_BHF, whatever the client offers; resumed sessions are not
	 * affected because they skip suite selection.
	 */
	private boolean onlyLegacyCipherSuiteAllowed = false;

	/**
	 * Eleven key algorithm names, compared case-insensitively with the server private key's
	 * algorithm; a match marks the key as usable only with the legacy suite.
	 */
	private static final String[] LEGACY_CIPHER_SUITE_KEY_ALGS = {
			/* BD-S */
			"Bds", "BdsPro", "BdsProBdh", "BdsBdh", "AvBds", "AvBdsHash",
			"AvCompoundBds", "AvCompoundBdsHash", "BdsHash", "CompoundBds",
			"CompoundBdsHash" };

	private static Map<X509Certificate, SSLSocket> clientSocketsMap = new WeakHashMap<X509Certificate, SSLSocket>();

	/**
	 * The construction order matters. The alias must exist before the key and chain can be
	 * fetched, the legacy check needs the private key's algorithm, and the validity check needs
	 * chain element 0. Every failure surfaces as SSLHandshakeException, so a misconfigured server
	 * never gets an executor to run doHandshake on.
	 */
	ServerHandshakeExecutor(final SSLSocket socket,
			final RecordInputStream socketIn,
			final RecordOutputStream socketOut) throws SSLHandshakeException {
		super(socket, socketIn, socketOut);
		if (Util.isDebug()) {
			Util.log("ServerHandshakeExecutor, create, remote address: "
					+ socket.getRemoteSocketAddress());
		}
		if (Util.isDebugTime()) {
			Util.logTime("ServerHandshakeExecutor, create, remote address: "
					+ socket.getRemoteSocketAddress());
		}
		// The same alias feeds both lookups below, so the private key and the certificate chain
		// always come from one key manager entry; the socket is passed so the key manager can base
		// its choice on the connection.
		serverAlias = this.getKeyManager().chooseServerAlias(KEY_ALG, null,
				socket);
		if (Util.isDebug()) {
			Util.log("ServerHandshakeExecutor, alias: " + serverAlias);
		}
		serverPrivateKey = this.getKeyManager().getPrivateKey(serverAlias);
		if (serverPrivateKey == null) {
			throw new SSLHandshakeException(
					"could not find server private key for chosen alias: "
							+ serverAlias);
		}
		serverCertificateChain = this.getKeyManager().getCertificateChain(
				serverAlias);
		// Null and zero-length chains are both rejected, because later code reads index 0 without
		// further checks, both here and in createMasterSecretGenerator.
		if (serverCertificateChain == null
				|| serverCertificateChain.length == 0) {
			throw new SSLHandshakeException(
					"could not find server certificate chain for chosen alias: "
							+ serverAlias);
		}
		if (Util.isDebugTime()) {
			Util.logTime("credentials load finish");
		}
		// Must run after serverPrivateKey is assigned, since it reads the key's algorithm. It
		// checks the socket's enabled suites as they are at construction time; changes made to the
		// socket afterwards are not checked again.
		checkOnlyLegacyCipherSuiteAllowed();
		{
			// Only the leaf certificate's dates are checked, against the current time; the rest of
			// the chain is sent to clients without any check here.
			java.security.cert.X509Certificate serverCertificate = this.serverCertificateChain[0];
			try {
				serverCertificate.checkValidity();
			} catch (CertificateException e) {
				// Without the property, the CertificateException is kept as the cause of the
				// thrown SSLHandshakeException; with it, construction continues after the warning
				// and the certificate is still sent in every full handshake.
				if (!allowInvalidServerCertificate) {
					SSLHandshakeException she = new SSLHandshakeException(
							"server certificate validity check failed");
					she.initCause(e);
					throw she;
				} else {
					System.err
							.println("WARNING: server certificate validity check failed: "
									+ e.getMessage());
				}
			}
		}

		// create secure random for session id generation
		try {
			// The "BelPrd" algorithm has to be available from an installed security provider; if
			// it is not, the NoSuchAlgorithmException is wrapped so callers only ever see
			// SSLHandshakeException from this constructor.
			sessionIDGenerator = SecureRandom.getInstance("BelPrd");
		} catch (NoSuchAlgorithmException e) {
			SSLHandshakeException she = new SSLHandshakeException(
					e.getMessage());
			she.initCause(e);
			throw she;
		}
	}

	/**
	 * The loop stops at the first case-insensitive match: a key whose algorithm reports "bdsbdh"
	 * matches "BdsBdh" and sets the flag, while an algorithm such as "Bign" matches none of the
	 * eleven names and leaves it false.
	 */
	private void checkOnlyLegacyCipherSuiteAllowed() throws SSLHandshakeException {
		final String algorithm = serverPrivateKey.getAlgorithm();
		for (String alg : LEGACY_CIPHER_SUITE_KEY_ALGS) {
			if (alg.equalsIgnoreCase(algorithm)) {
				this.onlyLegacyCipherSuiteAllowed = true;
				break;
			}
		}
		// The check runs at construction because chooseProtocolAndCipherSuite forces the legacy
		// suite for such keys without checking that it is enabled. Without this check, a disabled
		// suite would be negotiated.
		if (onlyLegacyCipherSuiteAllowed &&
				!socket.isCipherSuiteEnabled(CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)) {
			throw new SSLHandshakeException("Invalid server configuration: server private key (algorithm: "
					+ serverPrivateKey.getAlgorithm() + ") restricts supported cipher suite list "
					+ "to the only TLS_BDH_BDS_WITH_GOST28147_CFB_BHF cipher suite which is disabled "
					+ "in current socket configuration");
		}
	}

	/**
	 * The whole handshake runs inside one timer, and each step pairs startTiming with stopTiming
	 * in a finally block, so a timer is closed even when a step throws. The order is: init, read
	 * the ClientHello, look up the session, resume or run a full handshake, fin, then
	 * destroyOutdatedSockets.
	 */
	@Override
	public void doHandshake() throws IOException {
		startTiming("Server.doHandshake");
		try {
			ClientHello clientHello;
			startTiming("Server.doHandshake.init");
			try {
				if (Util.isDebug()) {
					Util.log("Start handshake.");
				}
				init();
			} finally {
				stopTiming("Server.doHandshake.init");
			}

			{
				startTiming("Server.doHandshake.receiveClientHello");
				clientHello = null;

				try {
					if (Util.isDebugTime()) {
						Util.logTime("handshake hello read start");
					}
					clientHello = receiveClientHello();
					if (Util.isDebugTime()) {
						Util.logTime("handshake hello read end, write start");
					}
				} finally {
					stopTiming("Server.doHandshake.receiveClientHello");
				}
			}

			startTiming("Server.doHandshake.getSession");
			try {
				// The session of an earlier handshake on this socket is not offered again.
				session = null;
				// An empty session ID means the client asks for a new session, so no lookup is
				// made and session stays null, which leads to the full-handshake branch below.
				if (!clientHello.getSessionID().isEmpty()) {
					if (Util.isDebug()) {
						Util.log("Client wants to resume session. Session ID: "
								+ Util.toHexString(clientHello.getSessionID()
										.getId(), ' ') + ".");
					}
					// SSLSessionContext.getSession returns null for an unknown ID, which also ends
					// in the full-handshake branch; a found entry is cast to this package's
					// SSLSession type.
					session = (SSLSession) socket.getSessionContext()
							.getSession(clientHello.getSessionID().getId());
				}
			} finally {
				stopTiming("Server.doHandshake.getSession");
			}

			// Resumption is attempted only for a cached session that still reports itself valid; a
			// found but invalid session falls to the else branch, where it is dropped from the
			// context.
			if (session != null && session.isValid()) {
				try {
					startTiming("Server.doHandshake.notifyClientStarted");
					try {
						if (Util.isDebug()) {
							Util.log("Valid session cache match found.");
						}
						// Called before isSessionResumable, so the cached session is notified even
						// when the code then falls back to a full handshake with a fresh session.
						session.notifyClientStarted(socket);
					} finally {
						stopTiming("Server.doHandshake.notifyClientStarted");
					}

					// A valid cached session can still be rejected when the client's version,
					// cipher suites or compression methods no longer fit it; in that case a new
					// session is built while the cached one stays in the context.
					if (isSessionResumable(clientHello)) {
						startTiming("Server.doHandshake.continueAbbreviatedHandshake");
						try {
							if (Util.isDebug()) {
								Util.log("Session is resumable.");
								Util.log("Do abbreaviated handshake.");
							}
							continueAbbreviatedHandshake(clientHello);
						} finally {
							stopTiming("Server.doHandshake.continueAbbreviatedHandshake");
						}
					} else {
						startTiming("Server.doHandshake.startNewSessionFullHandshake");
						try {
							if (Util.isDebug()) {
								Util.log("Session is not resumable. Continue full handshake.");
							}
							startNewSessionFullHandshake(clientHello);
						} finally {
							stopTiming("Server.doHandshake.startNewSessionFullHandshake");
						}
					}
				} catch (IOException e) {
					startTiming("Server.doHandshake.invalidate");
					try {
						if (Util.isDebug()) {
							Util.log("Exception occured during handshake. Invalidate session and remove it from context.");
							e.printStackTrace();
						}
						session.invalidate();
						socket.getSessionContext().removeSession(session);
						throw e;
					} finally {
						stopTiming("Server.doHandshake.invalidate");
					}
				}
			} else {
				startTiming("Server.doHandshake.removeSession");
				try {
					if (Util.isDebug()) {
						Util.log("No valid session cache match found.");
					}
					// Dropping an invalid entry means a later ClientHello carrying the same ID
					// will not find it again and will go straight to a full handshake.
					if (session != null && !session.isValid()) {
						if (Util.isDebug()) {
							Util.log("Found session is not valid. Remove session from context.");
						}
						socket.getSessionContext().removeSession(session);
					}
				} finally {
					stopTiming("Server.doHandshake.removeSession");
				}
				startTiming("Server.doHandshake.startNewSessionFullHandshake");
				try {
					startNewSessionFullHandshake(clientHello);
				} finally {
					stopTiming("Server.doHandshake.startNewSessionFullHandshake");
				}
			}

			startTiming("Server.doHandshake.fin");
			try {
				fin();
			} finally {
				stopTiming("Server.doHandshake.fin");
			}

			startTiming("Server.doHandshake.destroyOutdatedSockets");
			try {
				destroyOutdatedSockets();
			} finally {
				stopTiming("Server.doHandshake.destroyOutdatedSockets");
			}
		} finally {
			stopTiming("Server.doHandshake");
		}
	}

	/**
	 * With session creation disabled, only resumption is possible, so a full handshake fails here.
	 * The new session records the peer's host address and port. It is added to the context
	 * only after continueFullHandshake returns, so a failed handshake leaves the cache unchanged.
	 */
	private void startNewSessionFullHandshake(final ClientHello clientHello)
		throws SSLHandshakeException, IOException {
		startTiming("Server.startNewSessionFullHandshake.newSSLSession");
		try {
			// Checked before any session object is created, so when creation is disabled nothing
			// is allocated and the context is left untouched.
			if (!socket.getEnableSessionCreation()) {
				if (Util.isDebug()) {
					Util.log("Session creation disabled.");
				}
				throw new SSLHandshakeException("Session creation disabled. No existing session to resume found.");
			}
			if (Util.isDebug()) {
				Util.log("Do full handshake.");
			}

			// The new session is keyed to the peer's textual host address and remote port, and
			// gets no ID until sendServerHello assigns a random one.
			session = new SSLSession(socket.getInetAddress().getHostAddress(), socket.getPort());
			session.notifyClientStarted(socket);
		} finally {
			stopTiming("Server.startNewSessionFullHandshake.newSSLSession");
		}

		startTiming("Server.startNewSessionFullHandshake.continueFullHandshake");
		try {
			continueFullHandshake(clientHello);
			session.setSessionContext(socket.getSessionContext());
			socket.getSessionContext().putSession(session);
		} finally {
			stopTiming("Server.startNewSessionFullHandshake.continueFullHandshake");
		}
	}

	/**
	 * The server-side override does nothing but log in debug mode; the text argument is ignored
	 * and no handshake messages are exchanged.
	 */
	@Override
	public void renewHandshake(TLSText text) throws IOException
	{
            if (Util.isDebug()) {
                Util.log("???? renewHandshake on server ignore ????");
            }
	}	
	/**
	 * In a resumed handshake the server sends its ServerHello, ChangeCipherSpec and Finished
	 * first, then waits for the client's pair. This is the reverse of the full handshake, where
	 * the client speaks first after the key exchange.
	 */
	protected void continueAbbreviatedHandshake(ClientHello clientHello)
			throws IOException {
		try {
                        startTiming("Server.continueAbbreviatedHandshake.processClientHello");
		    try {
                        // With resume set to true, chooseProtocolAndCipherSuite keeps the cached
                        // session's version, suite and compression and only copies the version to
                        // the socket.
                        processClientHello(clientHello, true);
		    } finally {
                        stopTiming("Server.continueAbbreviatedHandshake.processClientHello");
                    }
                    startTiming("Server.continueAbbreviatedHandshake.send");
                    try {
                        sendAbbreviatedServerHello();
                        sendChangeCipherSpec();
                        sendFinished(true);
                        // Pushes the server's whole flight out before the blocking reads below, so
                        // the client has the messages it must answer before the server starts
                        // waiting.
                        flushOutBuffer();
		    } finally {
                        stopTiming("Server.continueAbbreviatedHandshake.send");
                    }
                    startTiming("Server.continueAbbreviatedHandshake.receive");
                    try {
                        if (Util.isDebugTime()) {
                            Util.logTime("handshake abbr hello write end, 2nd part read start");
                        }
                        receiveChangeCipherSpec();
                        receiveFinished(true);
                        if (Util.isDebugTime()) {
                            Util.logTime("handshake abbr 2nd part read end");
                        }
		    } finally {
                        stopTiming("Server.continueAbbreviatedHandshake.receive");
                    }
		} finally {
                    startTiming("Server.continueAbbreviatedHandshake.cleanUp");
                    try {
                        // The finally block runs on success and on failure alike, so the
                        // pre-master secret held by the session gets cleanUp whenever one exists;
                        // a null one is skipped.
                        PreMasterSecret preMasterSecret = session.getPreMasterSecret();
                        if (preMasterSecret != null) {
                                preMasterSecret.cleanUp();
                        }
                    } finally {
                        stopTiming("Server.continueAbbreviatedHandshake.cleanUp");
                    }
		}
	}

	/**
	 * Full-handshake order: process the ClientHello, send the server flight and read the client's
	 * key exchange (with the client-authentication variant when auth is needed or wanted), then
	 * read the client's ChangeCipherSpec and Finished before sending the server's own pair.
	 */
	protected void continueFullHandshake(ClientHello clientHello)
			throws IOException {
		try {
                        startTiming("Server.continueFullHandshake.processClientHello");
			try {
                            processClientHello(clientHello, false);
                        } finally {
                            stopTiming("Server.continueFullHandshake.processClientHello");
                        }
                        
                        if (socket.getNeedClientAuth() || socket.getWantClientAuth()) {
                            startTiming("Server.continueFullHandshake.doClientAuthHandshake");
                            try {
                                if (Util.isDebug()) {
                                        Util.log("Do client auth handshake.");
                                }
                                doClientAuthHandshake();
                            } finally {
                                stopTiming("Server.continueFullHandshake.doClientAuthHandshake");
                            }
                        } else {
                            startTiming("Server.continueFullHandshake.doPlainHandshake");
                            try {
                                if (Util.isDebug()) {
                                        Util.log("Do plain handshake.");
                                }
                                doPlainHandshake();
                            } finally {
                                stopTiming("Server.continueFullHandshake.doPlainHandshake");
                            }
                        }
                        startTiming("Server.continueFullHandshake.receive");
                        try {
                            receiveChangeCipherSpec();
                            receiveFinished(false);
                        } finally {
                            stopTiming("Server.continueFullHandshake.receive");
                        }
                        startTiming("Server.continueFullHandshake.send");
                        try {
                            if (Util.isDebugTime()) {
                                Util.logTime("handshake full 2nd part read end, write start");
                            }
                            sendChangeCipherSpec();
                            sendFinished(false);
                            if (Util.isDebugTime()) {
                                Util.logTime("handshake full 2nd part write end");
                            }
                            flushOutBuffer();
                        } finally {
                            stopTiming("Server.continueFullHandshake.send");
                        }
		} finally {
                    startTiming("Server.continueFullHandshake.cleanUp");
                    try {
                        PreMasterSecret preMasterSecret = session.getPreMasterSecret();
                        if (preMasterSecret != null) {
                                preMasterSecret.cleanUp();
                        }
                    } finally {
                        stopTiming("Server.continueFullHandshake.cleanUp");
                    }
		}
	}

	/**
	 * Three conditions must all hold. The cached protocol version equals the ClientHello's
	 * version, the client list is non-empty and contains the cached suite, and the compression
	 * fits. An empty client compression list is accepted only when the session used NULL
	 * compression; a non-empty list must contain the cached method. For example, a session with
	 * NULL compression and a client offering only NULL passes.
	 */
	private boolean isSessionResumable(final ClientHello clientHello)
			throws SSLHandshakeException {
		if (!session.getProtocolVersion().equals(
				clientHello.getProtocolVersion())) {
			return false;
		} else if (clientHello.getCipherSuites().isEmpty()
				|| !clientHello.getCipherSuites().contains(
						session.getCipherSuiteInt())) {
			return false;
		} else if ((clientHello.getCompressionMethods().isEmpty() && !session
				.getCompressionMethod().equals(CompressionMethod.NULL))
				|| (!clientHello.getCompressionMethods().isEmpty() && !clientHello
						.getCompressionMethods().contains(
								session.getCompressionMethod()))) {
			return false;
		}

		return true;
	}

	/**
	 * Negotiation runs first because every later check reads the chosen values from the session.
	 * Then come the renegotiation checks (SCSV, the RenegotiationInfo extension, and the legacy or
	 * unsafe policy), the signature algorithm for the DHT suite, and finally the client random,
	 * which is stored and passed to the master secret generator.
	 */
	private void processClientHello(ClientHello clientHello, boolean resume)
		throws IOException {
		startTiming("Server.processClientHello.protocol");
		try {
			chooseProtocolAndCipherSuite(clientHello, resume);
			List<CipherSuite> cipherSuites = clientHello.getCipherSuites();
			boolean renegotiationIndicated = false;
			if (cipherSuites.contains(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV)) {
				if (Util.isDebug()) {
					Util.log("Received TLS_EMPTY_RENEGOTIATION_INFO_SCSV.");
				}
				// The SCSV is treated as if it were a RenegotiationInfo extension with an empty renegotiated_connection value
				renegotiationIndicated = true;
				if (socket.isRenewHandshake()) {
					// If the SCSV is present in a renegotiation ClientHello, the server MUST abort the handshake.
					if (Util.isDebug()) {
						Util.log("Received RENEGOTIATION SCSV during renegotiation.");
					}
					throw new AlertException(Alert.fatal("handshake_failure"), true);
				} else {
					// Recording secure renegotiation here means a later renegotiation on this
					// socket must carry a RenegotiationInfo extension with matching verify data,
					// or it is refused below.
					socket.setSecureRenegotiation(true);
				}
			}
			if (Util.isDebug()) {
				Util.log("Choosen protocol version: "
						+ session.getProtocolVersion() + ".");
				Util.log("Choosen cipher suite: "
						+ session.getCipherSuiteInt() + ".");
				Util.log("Choosen compression method: "
						+ session.getCompressionMethod() + ".");
			}
			RenegotiationInfoExtension renegotiationInfo =
					(RenegotiationInfoExtension) clientHello.getExtensionById(RenegotiationInfoExtension.ID);
			if (renegotiationInfo != null) {
				renegotiationIndicated = true;
				if (!socket.isRenewHandshake()) {
					// This is the initial handshake, check that the renegotiated_connection field is empty.
					if (renegotiationInfo.getRenegotiatedConnection().length != 0) {
						if (Util.isDebug()) {
							Util.log("Renegotiated connection is not empty in initial handshake");
						}

						throw new AlertException(Alert.fatal("handshake_failure"), true);
					} else {
						socket.setSecureRenegotiation(true);
					}
				} else {
					// This is renegotiation, check renegotiation_info field
					if (!socket.isSecureRenegotiation()) {
						if (Util.isDebug()) {
							Util.log("RenegotiationInfoExtension present in an insecure renegotiation");
						}

						throw new AlertException(Alert.fatal("handshake_failure"), true);
					}
					// The extension must echo exactly the verify data this socket last received
					// from the peer; Arrays.equals compares lengths and bytes, so any extra or
					// missing byte leads to handshake_failure.
					byte[] previousVerifyData = socket.getPeerVerify();
					if (Util.isDebug()) {
						Util.log("Previous verify data: " +
								Util.toHexString(previousVerifyData, ' '));
					}
					if (!Arrays.equals(previousVerifyData, renegotiationInfo.getRenegotiatedConnection())) {
						if (Util.isDebug()) {
							Util.log("Wrong verify_data in RenegotiationInfoExtension");
						}

						throw new AlertException(Alert.fatal("handshake_failure"), true);
					}
				}
			} else if (socket.isRenewHandshake() && socket.isSecureRenegotiation()) {
				if (Util.isDebug()) {
					Util.log("Got no RenegotiationInfoExtension when renewing handshake with secure renegotiation");
				}
				// If the extension is not present, throw a fatal handshake_failure alert.
				throw new AlertException(Alert.fatal("handshake_failure"), true);
			}

			// Reached when nothing signalled renegotiation support or the socket is not marked
			// secure. In an initial handshake, allowLegacyHelloMessages alone decides. In a
			// renegotiation with allowUnsafeRenegotiation false, a ClientHello at TLS 1.2 or later
			// gets a no_renegotiation warning alert, while an older one, for example TLS 1.1,
			// passes this block without an alert.
			if (!renegotiationIndicated || !socket.isSecureRenegotiation()) {
				if (!socket.isRenewHandshake()) {
					// If no RenegotiationInfo extension indicated and policy do not allow legacy hello messages
					// we must fail with the handshake_failure alert.
					if (!allowLegacyHelloMessages) {
						throw new AlertException(Alert.fatal("handshake_failure"), true);
					} else if (Util.isDebug()) {
						Util.log("WARNING: no SCSV or RenegotiationInfoExtension found in ClientHello, allow legacy ClientHello");
					}
				} else if (!allowUnsafeRenegotiation) {
					// insecure renegotiation is not allowed by policy
					if (clientHello.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0) {
						// for TLSv1.2 and later refuse it with a no_renegotiation alert
						throw new AlertException(Alert.warn("no_renegotiation"), true);
					}
				} else if (Util.isDebug()) {
					Util.log("WARNING: continue with insecure renegotiation");
				}
			}
			// Only in an initial handshake on the DHT suite. BELT_WITH_BIGN is selected when the
			// client sends no signature_algorithms extension or lists it; otherwise
			// signatureAndHashAlgorithm keeps its earlier value. verifyHandshakeMsgsBuffer later
			// uses this field to verify the client's CertificateVerify.
			if (!socket.isRenewHandshake() && session.getCipherSuiteInt().equals(CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT)){
				SignatureAlgorithmsExtension signatureAlgorithmsExtension =
							(SignatureAlgorithmsExtension) clientHello.getExtensionById(SignatureAlgorithmsExtension.ID);
				if (signatureAlgorithmsExtension == null) {
					signatureAndHashAlgorithm = SignatureAndHashAlgorithm.BELT_WITH_BIGN;
				} else if (signatureAlgorithmsExtension.getSupportedSignatureAlgorithms().contains(SignatureAndHashAlgorithm.BELT_WITH_BIGN)) {
					signatureAndHashAlgorithm = SignatureAndHashAlgorithm.BELT_WITH_BIGN;
				}
			}
		} finally {
			stopTiming("Server.processClientHello.protocol");
		}

		startTiming("Server.processClientHello.masterSecretGenerator");
		try {
			// Runs after the suite is fixed, because createMasterSecretGenerator picks the
			// generator class from the session's cipher suite and throws IllegalStateException for
			// any other suite.
			clientRandom = clientHello.getRandom();
			getMasterSecretGenerator().setClientRandom(clientRandom.getEncoded());
			if (Util.isDebug()) {
				Util.log("MasterSecret initialized.");
			}
		} finally {
			stopTiming("Server.processClientHello.masterSecretGenerator");
		}
	}

	/**
	 * Even on resumption a fresh server random is generated and given to the master secret
	 * generator, while the session ID, suite and compression method are copied unchanged from the
	 * cached session.
	 */
	private void sendAbbreviatedServerHello() throws IOException {
		if (Util.isDebug()) {
			Util.log("Send abbreviated ServerHello start.");
		}
		SecureRandom secureRandom = null;
		try {
			secureRandom = SecureRandom.getInstance("BelPrd");
		} catch (NoSuchAlgorithmException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.toString());
			e1.initCause(e);
			throw e1;
		}
		// The server random is the current Unix time plus 28 generated bytes, matching the TLS
		// layout of a 4-byte time followed by 28 random bytes, 32 bytes in all.
		serverRandom = new Random(Util.unixTime(), secureRandom
				.generateSeed(28));
		getMasterSecretGenerator().setServerRandom(serverRandom.getEncoded());
		List<Extension> extensions = null;
		// The renegotiation_info extension is added only for TLS 1.2 or later when secure
		// renegotiation is active; it carries the peer's and then the server's last verify data.
		// For older versions no extensions list is sent.
		if (session.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0 && socket.isSecureRenegotiation()) {
			extensions = new ArrayList<Extension>();
			extensions.add(new RenegotiationInfoExtension(socket.getPeerVerify(), socket.getOwnVerify()));
		}
		ServerHello serverHello = new ServerHello(session.getProtocolVersion(),
				serverRandom, session.getIdInt(), session.getCipherSuiteInt(),
				session.getCompressionMethod(), extensions);
		Handshake msg = new Handshake(Handshake.Type.SERVER_HELLO, serverHello);
		msg.write(handshakeOut);
		handshakeOut.flush();
		if (Util.isDebug()) {
			Util.log("Abbreviated ServerHello sent.");
			Util.log(serverHello.toString());
		}
	}

	/**
	 * The read passes null for version and suite because nothing has been negotiated yet. Any
	 * other message type is rejected. The record-layer version at which the hello arrived is
	 * stored on it, and chooseProtocolAndCipherSuite later uses it to choose between TLS 1.0 and
	 * 1.1.
	 */
	private ClientHello receiveClientHello() throws IOException {
		if (Util.isDebug()) {
			Util.log("Receive ClientHello start.");
		}
		Handshake msg = Handshake.read(handshakeIn, null, null);
		if (!(msg.getBody() instanceof ClientHello)) {
			throw new SSLHandshakeException("Handshake message ClientHello expected.");
		}
		ClientHello clientHello = (ClientHello) msg.getBody();
		clientHello.setRecordProtocolVersion(getLastRecordProtocolVersion());
		if (Util.isDebug()) {
			Util.log("ClientHello received.");
			Util.log(clientHello.toString());
		}
		return clientHello;
	}

        /*
          Chooses the protocol version and cipher suite:
          if client and server support TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT over TLSv1.2 or later
          then use it,
          else if they support TLS_BDH_BDS_WITH_GOST28147_CFB_BHF
          then use it over TLSv1 or TLSv1.1,
          else fail with an alert
        */
	private void chooseProtocolAndCipherSuite(final ClientHello clientHello, final boolean resume)
			throws SSLHandshakeException, AlertException {
		ProtocolVersion chosenVersion = null;
		CipherSuite chosenCipherSuite = null;
		if (Util.isDebug()) {
			Util.log("Choosing protocol version and cipher suite.");
		}
		if (resume) {
			if (Util.isDebug()) {
				Util.log("No choosing needed when session is resumed");
			}
			// A resumed session keeps its stored suite and compression; only the socket's chosen
			// version is refreshed, and no enabled-protocol or enabled-suite check is made on this
			// path.
			socket.setChosenProtocolVersion(session.getProtocolVersion());
		} else {
			List<CipherSuite> clientCipherSuites = clientHello.getCipherSuites();
			final boolean tlsv1 = socket.isProtocolEnabled(ProtocolVersion.TLS_1);
			final boolean tlsv11 = socket.isProtocolEnabled(ProtocolVersion.TLS_1_1);
			final boolean tlsv1orv11 = tlsv1 || tlsv11;
			final boolean tls12 = socket.isProtocolEnabled(ProtocolVersion.TLS_1_2);

			if (onlyLegacyCipherSuiteAllowed) {
				if (Util.isDebug()) {
					Util.log("Server certificate allows only TLS_BDH_BDS_WITH_GOST28147_CFB_BHF");
				}
				// The legacy-only key skips the client's suite list and the enabled-protocol flags
				// entirely; the constructor has already checked that this suite is enabled on the
				// socket.
				chosenVersion = ProtocolVersion.TLS_1;
				chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
			} else {

				// Branches on the version in the ClientHello body. For example, a TLS 1.2 client
				// offering both suites to a server with TLS 1.2 and the DHT suite enabled gets DHT
				// over TLS 1.2. The same client against a server with only TLS 1.0 and 1.1 enabled
				// falls to the legacy suite.
				if (clientHello.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0) {
					// cipher suites
					// а) клиент и сервер поддерживают CIPHER_SUITE_1 и поддерживают
					if (areBothClientAndServerSupport(clientCipherSuites, CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT)
							&& tls12) {
						if (Util.isDebug()) {
							Util.log("Both client and server support TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT over >= TLSv1.2 - ok");
						}
						chosenVersion = ProtocolVersion.TLS_1_2;
						chosenCipherSuite = CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT;
					} else if (areBothClientAndServerSupport(clientCipherSuites, CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)) {
						// б) если клиент и сервер поддерживают CIPHER_SUITE_2001 и при этом
						//     i) если сервер не поддерживает протоколы TLSv1 или TLSv1.1, то это ошибка - alert PROTOCOL_VERSION
						//    ii) если сервер поддерживает протоколы TLSv1 или TLSv1.1, то тогда
						//             1) если "основная версия протокола" в client_hello - TLSv1.1 и при этом
						//                 А) если сервер (и по-умолчанию сокет по-умолчанию) не поддерживает TLSv1.1 - то это ошибка - alert PROTOCOL_VERSION
						//                 Б) если сервер поддерживает TLSv1.1 (и по-умолчанию сокет спроектирован) - понижаем версию до TLSv1.1
						//             2) иначе понижаем версию до TLSv1 или TLSв1.1 в зависимости от того как спроектирован сокет по-умолчанию
						if (!tlsv1orv11) {
							if (Util.isDebug()) {
								Util.log("Client supports TLS_BDH_BDS_WITH_GOST28147_CFB_BHF but server "
										+ "does not support TLSv1.1 neither TLSv1 - sending PV alert");
							}
							throw new AlertException(Alert.fatal("protocol_version"), true);
						}

						// Uses the record-layer version, not the hello version: a TLS 1.2 hello
						// arriving in a TLS 1.1 record with TLS 1.1 disabled gets
						// protocol_version, even if TLS 1.0 is enabled.
						if (clientHello.getRecordProtocolVersion().compareTo(ProtocolVersion.TLS_1_1) == 0) {
							if (!tlsv11) {
								if (Util.isDebug()) {
									Util.log("Client supports TLS_BDH_BDS_WITH_GOST28147_CFB_BHF and record protocol version "
											+ "is TLSv1.1 but server does not support TLSv1.1 - sending PV alert");
								}
								throw new AlertException(Alert.fatal("protocol_version"), true);
							}

							if (Util.isDebug()) {
								Util.log("Both client and server support TLS_BDH_BDS_WITH_GOST28147_CFB_BHF and "
										+ "record protocol version is TLSv1.1 - downgrading protocol to TLSv1.1");
							}
							chosenVersion = ProtocolVersion.TLS_1_1;
							chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
						} else {
							if (Util.isDebug()) {
								Util.log("Both client and server support TLS_BDH_BDS_WITH_GOST28147_CFB_BHF and "
										+ "record protocol version is <> TLSv1.1 - downgrading protocol to TLSv1/TLSv1.1");
							}
							// TLS 1.0 wins whenever it is enabled: with TLS 1.0 and 1.1 both
							// enabled and a TLS 1.0 record, the result is TLS 1.0; with only TLS
							// 1.1 enabled, it is TLS 1.1.
							chosenVersion = (tlsv1 ? ProtocolVersion.TLS_1 : ProtocolVersion.TLS_1_1);
							chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
						}
					} else {
						// Fallback for a client that offered neither suite: the server picks one
						// anyway if it is enabled locally. DHT is chosen when TLS 1.2 is enabled;
						// otherwise the legacy suite is chosen only when TLS 1.0 is enabled and
						// the hello arrived in a TLS 1.0 record.
						if (clientHasNoCipherSuites(clientCipherSuites,
								CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT,
								CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)
								&& socket.isCipherSuiteEnabled(CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) && tls12) {
							if (Util.isDebug()) {
								Util.log("Client support nothing, but server does TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT over >= TLSv1.2 - ok");
							}
							chosenVersion = ProtocolVersion.TLS_1_2;
							chosenCipherSuite = CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT;
						} else if (clientHasNoCipherSuites(clientCipherSuites,
								CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT,
								CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)
								&& socket.isCipherSuiteEnabled(CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) && tlsv1 &&
								clientHello.getRecordProtocolVersion() == ProtocolVersion.TLS_1) {
							if (Util.isDebug()) {
								Util.log("Client support nothing, but server does TLS_BDH_BDS_WITH_GOST28147_CFB_BHF over record TLSv1" +
									" - downgrading protocol to TLSv1");
							}
							chosenVersion = ProtocolVersion.TLS_1;
							chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
						}
					}
				} else {
					// Clients whose hello version is below TLS 1.2 can only use the legacy suite;
					// the version chosen again prefers TLS 1.0 over TLS 1.1 when both are enabled.
					if (areBothClientAndServerSupport(clientCipherSuites, CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) && tlsv1orv11) {
						if (Util.isDebug()) {
							Util.log("Both client and server support TLS_BDH_BDS_WITH_GOST28147_CFB_BHF over < TLSv1.2 - ok");
						}
						chosenVersion = (tlsv1 ? ProtocolVersion.TLS_1 : ProtocolVersion.TLS_1_1);
						chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
					} else if (areBothClientAndServerSupport(clientCipherSuites, CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT)) {
						if (Util.isDebug()) {
							Util.log("Both client and server support TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT but protocol " +
							  "version is < TLSv1.2 - sending PV alert");
						}
						throw new AlertException(Alert.fatal("protocol_version"), true);
					} else {
						// Only the legacy suite's absence from the client list is tested here. A
						// client that offered DHT while the server has DHT disabled can still
						// reach this fallback and receive the legacy suite.
						if (clientHasNoCipherSuites(clientCipherSuites,
								CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)
								&& socket.isCipherSuiteEnabled(CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) && tlsv1orv11) {
							if (Util.isDebug()) {
								Util.log("Client support nothing, but server does TLS_BDH_BDS_WITH_GOST28147_CFB_BHF over < TLSv1.2 - ok");
							}
							chosenVersion = (tlsv1 ? ProtocolVersion.TLS_1 : ProtocolVersion.TLS_1_1);
							chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
						}
					}
				}
			}
			// No branch matched, so a handshake_failure alert is sent. On success the version is
			// written to both the session and the socket, and compression is chosen only now,
			// after the suite is fixed.
			if (chosenVersion == null || chosenCipherSuite == null) {
				if (Util.isDebug()) {
					Util.log("Could not find any protocol cipher suite match ("
							+ "supported protocols: " + Arrays.toString(socket.getEnabledProtocols())
							+ ", cipher suites: " + Arrays.toString(socket.getEnabledCipherSuites())
							+ ") - sending HF alert");
				}
				throw new AlertException(Alert.fatal("handshake_failure"), true);
			} else {
				session.setProtocolVersion(chosenVersion);
				session.setCipherSuite(chosenCipherSuite);
				socket.setChosenProtocolVersion(chosenVersion);
				session.setCompressionMethod(chooseCompressionMethod(clientHello.getCompressionMethods()));
			}
		}
	}

	/**
	 * True only when the client offered the suite and the socket has it enabled; either condition
	 * alone is not enough.
	 */
	private boolean areBothClientAndServerSupport(final List<CipherSuite> clientCipherSuites,
			final CipherSuite s) {
		return clientCipherSuites.contains(s) && socket.isCipherSuiteEnabled(s);
	}

	/**
	 * Returns false as soon as any listed suite appears in the client list; with no suites passed
	 * it returns true.
	 */
	private boolean clientHasNoCipherSuites(final List<CipherSuite> clientCipherSuites, final CipherSuite... cipherSuites) {
		boolean result = true;
		for (CipherSuite cs : cipherSuites) {
			if (clientCipherSuites.contains(cs)) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Follows the client's order: the first client method enabled on the socket wins. If none is
	 * enabled, the socket's first enabled method is used even though the client did not offer it;
	 * for example, client [NULL] with NULL enabled yields NULL.
	 */
	private CompressionMethod chooseCompressionMethod(
			final List<CompressionMethod> clientCompressionMethods)
			throws SSLHandshakeException {
		for (CompressionMethod clientCompressionMethod : clientCompressionMethods) {
			if (socket.isCompressionMethodEnabled(clientCompressionMethod)) {
				return clientCompressionMethod;
			}
		}
		return socket.getEnabledCompressionMethodsList().get(0);
	}

	private void sendServerHello() throws IOException {
		if (Util.isDebug()) {
			Util.log("Send ServerHello start.");
		}
		SecureRandom secureRandom = null;

		try {
			secureRandom = SecureRandom.getInstance("BelPrd");
		} catch (NoSuchAlgorithmException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.toString());
			e1.initCause(e);
			throw e1;
		}

		serverRandom = new Random(Util.unixTime(), secureRandom
				.generateSeed(28));
		getMasterSecretGenerator().setServerRandom(serverRandom.getEncoded());
		// A new random ID is assigned to the session before the ServerHello is built, so the ID
		// the client receives and may offer later for resumption is the one stored with the
		// session.
		SSLSession.ID sessionID = new SSLSession.ID(generateSessionID());
		session.setId(sessionID);
		if (Util.isDebugFrag()) {
			Util.logFrag("[socket:" + socket.hashCode() + "]"
					+ "[session_id:" + sessionID + "] session initialized;");
		}
		List<Extension> extensions = null;
		if (session.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0 && socket.isSecureRenegotiation()) {
			extensions = new ArrayList<Extension>();
			extensions.add(new RenegotiationInfoExtension(socket.getPeerVerify(), socket.getOwnVerify()));
		}
		ServerHello serverHello = new ServerHello(session.getProtocolVersion(),
				serverRandom, sessionID, session.getCipherSuiteInt(),
				session.getCompressionMethod(), extensions);
		Handshake msg = new Handshake(Handshake.Type.SERVER_HELLO, serverHello);
		msg.write(handshakeOut);
		handshakeOut.flush();
		if (Util.isDebug()) {
			Util.log("ServerHello sent.");
			Util.log(serverHello.toString());
		}
	}

	/**
	 * Fills SESSION_ID_LENGTH bytes (32) from the BelPrd generator created in the constructor; a
	 * new array is returned on each call.
	 */
	private byte[] generateSessionID() {
		byte[] result = new byte[SESSION_ID_LENGTH];
		sessionIDGenerator.nextBytes(result);
		return result;
	}

	/**
	 * Sends the whole chain as loaded in the constructor and records it as the session's local
	 * certificates only after the message has been written.
	 */
	private void sendCertificate() throws IOException {
		if (Util.isDebug()) {
			Util.log("Send Certificate start.");
		}
		Certificate certificate = new Certificate(serverCertificateChain);
		Handshake msg = new Handshake(Handshake.Type.CERTIFICATE, certificate);
		msg.write(handshakeOut);
		handshakeOut.flush();
		if (Util.isDebug()) {
			Util.log("Certificate sent.");
			Util.log(certificate.toString());
		}
		session.setLocalCertificates(serverCertificateChain);
	}

	/**
	 * For the DHT suite no ServerKeyExchange is sent and the method returns early. Otherwise the
	 * generator is cast to ServerPreMasterSecret, the type createMasterSecretGenerator builds for
	 * the legacy suite, and its server parameters are signed and sent.
	 */
	private void sendServerKeyExchange() throws IOException {
		ServerBDHParams params = null;
		startTiming("Server.sendServerKeyExchange.get");
		try {
			if (Util.isDebug()) {
				Util.log("Send ServerKeyExchange start.");
			}
			if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
                                if (Util.isDebug()) {
                                        Util.log("Skip ServerKeyExchange send.");
                                }
                                return;
                        }
                        ServerPreMasterSecret masterSecretGenerator = (ServerPreMasterSecret)getMasterSecretGenerator();
			params = masterSecretGenerator.getServerParams();
		} finally {
			stopTiming("Server.sendServerKeyExchange.get");
		}
		byte[] signature = null;
		startTiming("Server.sendServerKeyExchange.signParams");
		try {
			signature = signParams(params);
		} finally {
			stopTiming("Server.sendServerKeyExchange.signParams");
		}
		startTiming("Server.sendServerKeyExchange.flush");
		try {
			ServerKeyExchange serverKeyExch = new ServerKeyExchange(params, signature);
			Handshake msg = new Handshake(Handshake.Type.SERVER_KEY_EXCHANGE, serverKeyExch);
			msg.write(handshakeOut);
			handshakeOut.flush();
			if (Util.isDebug()) {
				Util.log("ServerKeyExchange sent.");
				Util.log(serverKeyExch.toString());
			}
		} finally {
			stopTiming("Server.sendServerKeyExchange.flush");
		}
	}

	/**
	 * The server flight is ServerHello, Certificate, ServerKeyExchange (skipped for DHT) and
	 * ServerHelloDone. It is flushed before the ClientKeyExchange is read, since the client
	 * answers only after ServerHelloDone.
	 */
	private void doPlainHandshake() throws IOException {
		// server hello
		sendServerHello();
		// certificate
		sendCertificate();
		// key exchange
		sendServerKeyExchange();
		// server hello done
		sendServerHelloDone();
		flushOutBuffer();
		if (Util.isDebugTime()) {
			Util.logTime("handshake full plain hello write end, 2nd part read start");
		}
		receiveClientKeyExchange();
		// generate master secret
		initMasterSecret();
		if (Util.isDebug()) {
			Util.log("MasterSecret is generated.");
		}
	}
        /**
         * Generates the master secret only if the session has none yet; a session that already
         * carries one keeps it.
         */
        private void initMasterSecret(){
            // generate master secret
            if (session.getMasterSecret() == null) {
                session.setMasterSecret(getMasterSecretGenerator().generate());
            }
        }
	/**
	 * Differs from the plain flight in sending CertificateRequest after ServerKeyExchange and
	 * reading the client's Certificate before its ClientKeyExchange. CertificateVerify is read
	 * last, after the master secret exists, as in TLS where it follows ClientKeyExchange.
	 */
	private void doClientAuthHandshake() throws IOException {
		// server hello
                startTiming("Server.doClientAuthHandshake.sendServerHello");
                try {
                    sendServerHello();
                } finally {
                    stopTiming("Server.doClientAuthHandshake.sendServerHello");
                }
		// certificate
                startTiming("Server.doClientAuthHandshake.sendCertificate");
                try {
                    sendCertificate();
                } finally {
                    stopTiming("Server.doClientAuthHandshake.sendCertificate");
                }
                
		// key exchange
                startTiming("Server.doClientAuthHandshake.sendServerKeyExchange");
                try {
                    sendServerKeyExchange();
                } finally {
                    stopTiming("Server.doClientAuthHandshake.sendServerKeyExchange");
                }
                
		// certificate request
                startTiming("Server.doClientAuthHandshake.sendCertificateRequest");
                try {
                    sendCertificateRequest();
                } finally {
                    stopTiming("Server.doClientAuthHandshake.sendCertificateRequest");
                }

                // server hello done
                startTiming("Server.doClientAuthHandshake.sendServerHelloDone");
                try {
                    sendServerHelloDone();
                } finally {
                    stopTiming("Server.doClientAuthHandshake.sendServerHelloDone");
                }
                
                startTiming("Server.doClientAuthHandshake.flushOutBuffer");
                try {
                    flushOutBuffer();
                    if (Util.isDebugTime()) {
                        Util.logTime("handshake full auth hello write end, 2nd part read start");
                    }
                } finally {
                    stopTiming("Server.doClientAuthHandshake.flushOutBuffer");
                }
                
		// client certificate
                startTiming("Server.doClientAuthHandshake.receiveCertificate");
                try {
                    receiveCertificate();
                } finally {
                    stopTiming("Server.doClientAuthHandshake.receiveCertificate");
                }
                
		// client key exchange
                startTiming("Server.doClientAuthHandshake.receiveClientKeyExchange");
                try {
                    receiveClientKeyExchange();
                } finally {
                    stopTiming("Server.doClientAuthHandshake.receiveClientKeyExchange");
                }
                
		// generate master secret
                startTiming("Server.doClientAuthHandshake.initMasterSecret");
                try {
                    initMasterSecret();
                    if (Util.isDebug()) {
                        Util.log("MasterSecret is generated.");
                    }
                } finally {
                    stopTiming("Server.doClientAuthHandshake.initMasterSecret");
                }
                // client certificate verify
                startTiming("Server.doClientAuthHandshake.receiveCertificateVerify");
                try {
                    receiveCertificateVerify();
                } finally {
                    stopTiming("Server.doClientAuthHandshake.receiveCertificateVerify");
                }
    	}

	private void destroyOutdatedSockets() throws SSLPeerUnverifiedException,
			IOException {
		if (Util.isDebug()) {
			Util.log("Destroying outdated client sockets");
		}
		if (Util.isDebug()) {
			Util.log("Destroying outdated client sockets DISABLED");
		}
	}

	/**
	 * The signed data is P, G and Va concatenated in that order without length prefixes. A private
	 * key reporting "Bign" or the listed OID string is signed with "AvBhfWithBign"; any other key,
	 * for example one reporting "BdsBdh", with "AvBhfWithAvBds".
	 */
	private byte[] signParams(final ServerBDHParams params) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(params.getParamP());
		baos.write(params.getParamG());
		baos.write(params.getParamVa());
		byte[] paramsEnc = baos.toByteArray();
		if (Util.isDebug()) {
			Util.log("ServerKeyExchange TBS: "
					+ Util.toHexString(paramsEnc, ' '));
		}

		try {
                        String privKeyAlg = serverPrivateKey.getAlgorithm();
                        String signAlg = null;
                        if (privKeyAlg.equalsIgnoreCase("Bign") ||
                                privKeyAlg.equalsIgnoreCase("1.2.112.0.2.0.34.101.45.2.1")) {
                            signAlg = "AvBhfWithBign";
                        } else {
                            signAlg = "AvBhfWithAvBds";
                        }
			Signature signature = Signature.getInstance(signAlg);
			signature.initSign(serverPrivateKey);
			signature.update(paramsEnc);
			byte[] result = signature.sign();
			if (Util.isDebug()) {
				Util.log("ServerKeyExchange signature: "
						+ Util.toHexString(result, ' '));
			}
			// The signature bytes are reversed in place before sending; verifyHandshakeMsgsBuffer
			// reverses client signatures the same way for the legacy suite before verifying them.
			Util.reverse(result);
			if (Util.isDebug()) {
				Util.log("ServerKeyExchange signature reversed: "
						+ Util.toHexString(result, ' '));
				Util.log("ServerKeyExchange parameters signature generated.");
			}
			return result;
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
	}

	/**
	 * The three fields are built before anything is written, so when the trust manager has no
	 * accepted issuers the exception occurs with no CertificateRequest bytes sent.
	 */
	private void sendCertificateRequest() throws IOException {
             if (Util.isDebug()) {
                Util.log("Send CertificateRequest start.");
	     }
             CertificateRequest certificateRequest =
                     new CertificateRequest(getCertificateTypes(),
                             getSignatureAndHashAlgorithms(),
                             getCertificateAuthorities());
             Handshake msg = new Handshake(Handshake.Type.CERTIFICATE_REQUEST, certificateRequest);
             msg.write(handshakeOut);
             handshakeOut.flush();
             if (Util.isDebug()) {
                 Util.log("CertificateRequest sent.");
                 Util.log(certificateRequest.toString());
             }
	}
         /**
          * Returns a one-element array for DHT, an empty array for another suite at TLS 1.2 or
          * later, and null below TLS 1.2.
          */
         private SignatureAndHashAlgorithm[] getSignatureAndHashAlgorithms() {
             // signature algorithms are sent in CertificateRequest only for TLS 1.2 and later
             if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
                 return new SignatureAndHashAlgorithm[] { SignatureAndHashAlgorithm.BELT_WITH_BIGN };
             } else if (session.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0) {
                 return new SignatureAndHashAlgorithm[] {};
             }
             return null;
         }
         /**
          * DHT asks only for BIGN128_SIGN certificates; every other suite asks for the four RSA
          * and DSS signing and fixed-DH types.
          */
         private CertificateRequest.ClientCertificateType[] getCertificateTypes() {
                 if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
                     return new CertificateRequest.ClientCertificateType[] {CertificateRequest.ClientCertificateType.BIGN128_SIGN};
                 } else {
		     return new CertificateRequest.ClientCertificateType[] {
                             CertificateRequest.ClientCertificateType.RSA_SIGN,
                             CertificateRequest.ClientCertificateType.DSS_SIGN,
                             CertificateRequest.ClientCertificateType.RSA_FIXED_DH,
                             CertificateRequest.ClientCertificateType.DSS_FIXED_DH};
                 }
         }
         /**
          * Lists the subject names of the trust manager's accepted issuers; a null or empty issuer
          * list aborts the client-authentication handshake with SSLHandshakeException.
          */
         private X500Principal[] getCertificateAuthorities() throws IOException {
             java.security.cert.X509Certificate[] acceptedIssuers =
                     getTrustManager().getAcceptedIssuers();
             if (acceptedIssuers == null || acceptedIssuers.length == 0) {
                 throw new SSLHandshakeException("No accepted issuers available.");
             }
             X500Principal[] result = new X500Principal[acceptedIssuers.length];
             for (int i = 0; i < acceptedIssuers.length; i++) {
                 java.security.cert.X509Certificate cert = acceptedIssuers[i];
                 result[i] = cert.getSubjectX500Principal();
             }
             return result;
         }

	private void sendServerHelloDone() throws IOException {
		if (Util.isDebug()) {
			Util.log("Send ServerHelloDone start.");
		}
		Handshake msg = new Handshake(Handshake.Type.SERVER_HELLO_DONE, null);
		msg.write(handshakeOut);
		handshakeOut.flush();
		if (Util.isDebug()) {
			Util.log("ServerHelloDone sent.");
		}
	}

	/**
	 * An empty client chain is fatal only when client authentication is needed; when it is merely
	 * wanted, the handshake continues without peer certificates. A non-empty chain is stored on
	 * the session only after checkClientTrusted accepts it with auth type "UNKNOWN".
	 */
	private void receiveCertificate() throws IOException {
		Certificate certificate = null;
		startTiming("Server.receiveCertificate.read");
		try {
			if (Util.isDebug()) {
				Util.log("Receive Certificate start.");
			}
			Handshake msg = Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
			if (!(msg.getBody() instanceof Certificate)) {
				throw new SSLHandshakeException("Handshake message Certificate expected.");
			}
			certificate = (Certificate) msg.getBody();
			if (Util.isDebug()) {
				Util.log("Certificate received.");
				Util.log(certificate.toString());
			}
		} finally {
			stopTiming("Server.receiveCertificate.read");
		}

		startTiming("Server.receiveCertificate.check");
		try {
			{
				if (certificate.getCertificates().length == 0) {
					if (Util.isDebug()) {
						Util.log("Client certificate message is empty "
								+ "(no certificate chain provided).");
					}
					if (socket.getNeedClientAuth()) {
						if (Util.isDebug()) {
							Util.log("Server needs client auth. Throw an exception.");
						}
						throw new AlertException(Alert.fatal("handshake_failure"), true);
					} else if (socket.getWantClientAuth()) {
						if (Util.isDebug()) {
							Util.log("Server wants client auth. Client certificate is not compulsory. Continue.");
						}
					}
				} else {
					try {
						getTrustManager().checkClientTrusted(certificate.getCertificates(), "UNKNOWN");
						session.setPeerCertificates(certificate.getCertificates());
					} catch (CertificateException e) {
						SSLHandshakeException e1 = new SSLHandshakeException(e.toString());
						e1.initCause(e);
						throw e1;
					}
				}
			}
			if (Util.isDebug()) {
				Util.log("Client certificate successfully processed.");
			}
		} finally {
			stopTiming("Server.receiveCertificate.check");
		}
	}

	/**
	 * The client's parameters go to the generator type matching the negotiated suite, the same
	 * split that createMasterSecretGenerator uses to build it.
	 */
	private void receiveClientKeyExchange() throws IOException {
		if (Util.isDebug()) {
			Util.log("Receive ClientKeyExchange start.");
		}
		Handshake msg = Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
		if (!(msg.getBody() instanceof ClientKeyExchange)) {
			throw new SSLHandshakeException("Handshake message ClientKeyExchange expected.");
		}
		ClientKeyExchange clientKeyExchange = (ClientKeyExchange) msg.getBody();
		if (Util.isDebug()) {
			Util.log("ClientKeyExchange received.");
			Util.log(clientKeyExchange.toString());
		}
                if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
                    ServerPreMasterSecret masterSecretGenerator = (ServerPreMasterSecret)getMasterSecretGenerator();
                    masterSecretGenerator.setClientParams((ClientBDHParams) clientKeyExchange.getParams());
                } else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
                    ServerPreMasterSecretDHT masterSecretGenerator = (ServerPreMasterSecretDHT)getMasterSecretGenerator();
                    masterSecretGenerator.setClientParams((ClientDHTParams) clientKeyExchange.getParams());
                }
	}

	private void receiveCertificateVerify() throws IOException {
		if (Util.isDebug()) {
			Util.log("Receive CertificateVerify start.");
		}
		// An empty client chain is followed by no CertificateVerify.
		if (session.isPeerUnverified()) {
			return;
		}
		// The buffered handshake data is captured before CertificateVerify is read, so the
		// client's signature is checked over the messages up to and including ClientKeyExchange,
		// not over CertificateVerify itself.
		byte[] data = getHandshakeMsgsBuffer();
		Handshake msg = Handshake.read(handshakeIn,
				session.getProtocolVersion(), session.getCipherSuiteInt());
		if (!(msg.getBody() instanceof CertificateVerify)) {
			throw new SSLHandshakeException("Handshake message CertificateVerify expected.");
		}
		CertificateVerify certificateVerify = (CertificateVerify) msg.getBody();
		if (Util.isDebug()) {
			Util.log("CertificateVerify received.");
			Util.log(certificateVerify.toString());
		}
		verifyHandshakeMsgsBuffer(data, certificateVerify.getSignature());
	}

	/**
	 * Verifies with the public key of the client's leaf certificate. The legacy suite chooses the
	 * algorithm from that key, in the same way signParams does for the server key; DHT uses
	 * signatureAndHashAlgorithm. The signature is cloned before any reversal so the caller's array
	 * stays unchanged, and a false result or any checked exception ends as SSLHandshakeException.
	 */
	private void verifyHandshakeMsgsBuffer(final byte[] data,
			final byte[] signature) throws SSLHandshakeException {
		if (Util.isDebug()) {
			Util.log("Verify sent/received handshake data signature.");
		}
		boolean isValid = false;
		try {
			java.security.cert.X509Certificate clientCert = (java.security.cert.X509Certificate) session
					.getPeerCertificates()[0];
			String pubKeyAlg = clientCert.getPublicKey().getAlgorithm();
			String signAlg = null;
			if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
				if (pubKeyAlg.equalsIgnoreCase("Bign") ||
                                        pubKeyAlg.equalsIgnoreCase("1.2.112.0.2.0.34.101.45.2.1")) {
					signAlg = "AvBhfWithBign";
				} else {
					signAlg = "AvBhfWithAvBds";
				}
			} else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
				signAlg = signatureAndHashAlgorithm.getAlgorithm();
			}
			Signature s = Signature.getInstance(signAlg);
			s.initVerify(clientCert);
			s.update(data);
			byte[] signatureReversed = signature.clone();
			if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
				Util.reverse(signatureReversed);
			}
			isValid = s.verify(signatureReversed);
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
		} catch (SSLPeerUnverifiedException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		if (!isValid) {
			throw new SSLHandshakeException("Client CertificateVerify message is not valid.");
		}
		if (Util.isDebug()) {
			Util.log("Sent/received handshake data signature is valid.");
		}
	}

        /**
         * Chooses the generator from the session's cipher suite: ServerPreMasterSecret for the
         * legacy suite, and ServerPreMasterSecretDHT, built from the server private key and leaf
         * public key, for DHT. Both receive getPref(); any other suite throws
         * IllegalStateException, so the suite must be set on the session first.
         */
        @Override
        protected PreMasterSecret createMasterSecretGenerator() {
            if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
                ServerPreMasterSecret result = new ServerPreMasterSecret();
                result.setPref(getPref());
                return result;
            } else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
                ServerPreMasterSecretDHT result = new ServerPreMasterSecretDHT(serverPrivateKey, serverCertificateChain[0].getPublicKey());
                result.setPref(getPref());
                return result;
            } else {
                throw new IllegalStateException("dont know how to create master secret generator");
            }
        }
}
