/*
 * Supplies the SIP stack's message processors. For TCP and TLS it returns the stack's own
 * connection-oriented processors with remove() overridden. After such a processor removes a
 * channel while it is running, each provider that has a listener receives an IOExceptionEvent
 * carrying the peer address, port and transport. Any other transport, such as UDP, gets the
 * superclass's default processor.
 */
package com.dormeren.smartms.network.sip;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;

import gov.nist.javax.sip.SipProviderImpl;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.stack.ConnectionOrientedMessageChannel;
import gov.nist.javax.sip.stack.MessageProcessor;
import gov.nist.javax.sip.stack.OIOMessageProcessorFactory;
import gov.nist.javax.sip.stack.SIPTransactionStack;
import gov.nist.javax.sip.stack.TCPMessageProcessor;
import gov.nist.javax.sip.stack.TLSMessageProcessor;
import javax.sip.IOExceptionEvent;
import javax.sip.SipListener;

/**
 * The SIP stack's message processors (gov.nist.javax.sip.MESSAGE_PROCESSOR_FACTORY), which also
 * report a TCP/TLS connection that ended while the stack runs (the server closed it) as an
 * IOExceptionEvent to the providers' listeners: the stack itself drops such a connection silently.
 */
public class SocketClosedMessageProcessorFactory extends OIOMessageProcessorFactory {

    @Override
    public MessageProcessor createMessageProcessor(SIPTransactionStack sipStack, InetAddress ipAddress, int port,
            String transport) throws IOException {
        if ("TCP".equalsIgnoreCase(transport)) {
            return new TCPMessageProcessor(ipAddress, sipStack, port) {
                @Override
                protected void remove(ConnectionOrientedMessageChannel channel) {
                    super.remove(channel);
                    // Only removals while the processor is running are reported, so a removal
                    // after it stops raises no event.
                    if (isRunning) {
                        reportClosed(sipStack, channel);
                    }
                }
            };
        } else if ("TLS".equalsIgnoreCase(transport)) {
            return new TLSMessageProcessor(ipAddress, sipStack, port) {
                @Override
                protected void remove(ConnectionOrientedMessageChannel channel) {
                    super.remove(channel);
                    if (isRunning) {
                        reportClosed(sipStack, channel);
                    }
                }
            };
        }
        return super.createMessageProcessor(sipStack, ipAddress, port, transport);
    }

    private static void reportClosed(SIPTransactionStack sipStack, ConnectionOrientedMessageChannel channel) {
        // Providers can only be listed on a SipStackImpl, so any other stack gets no report.
        if (!(sipStack instanceof SipStackImpl)) {
            return;
        }
        Iterator<SipProviderImpl> providers = ((SipStackImpl) sipStack).getSipProviders();
        while (providers.hasNext()) {
            SipProviderImpl provider = providers.next();
            SipListener listener = provider.getSipListener();
            if (listener != null) {
                // The listener is called directly on the thread that removed the channel, so its
                // handling runs inside the stack's connection code.
                listener.processIOException(new IOExceptionEvent(provider, channel.getPeerAddress(),
                        channel.getPeerPort(), channel.getTransport()));
            }
        }
    }
}
