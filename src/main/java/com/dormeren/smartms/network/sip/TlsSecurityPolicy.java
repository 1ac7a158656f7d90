package com.dormeren.smartms.network.sip;

import com.dormeren.smartms.util.Logger;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import gov.nist.javax.sip.ClientTransactionExt;

/**
 * TLS policy the SIP stack applies before a request leaves over TLS: the server's certificate must
 * name the host the request is sent to (the outbound proxy).
 */
public class TlsSecurityPolicy implements gov.nist.javax.sip.TlsSecurityPolicy {

    private static final String TAG = Logger.getTagForClass(TlsSecurityPolicy.class);

    public TlsSecurityPolicy() {
    }

    @Override
    public void enforceTlsPolicy(ClientTransactionExt transaction) throws SecurityException {
        String host = transaction.getNextHop() != null ? transaction.getNextHop().getHost() : transaction.getPeerAddress();
        List<String> identities;
        try {
            identities = transaction.extractCertIdentities();
        } catch (SSLPeerUnverifiedException e) {
            throw new SecurityException("SIP server certificate not verified : " + e.getMessage());
        }
        if (identities != null && host != null) {
            for (String identity : identities) {
                if (host.equalsIgnoreCase(identity)) {
                    return;
                }
            }
        }
        Logger.w(TAG, "SIP server certificate " + identities + " does not name " + host);
        throw new SecurityException("SIP server certificate does not name " + host);
    }
}
