package com.dormeren.smartms.network;

import java.util.Hashtable;
import java.util.Properties;

import javax.sip.PeerUnavailableException;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

/**
 * javax.sip.SipFactory as SipSandboxTestRunner hands it to the app under Robolectric: Robolectric
 * never loads javax.* into its sandbox, so the real factory would load the stack it names by
 * reflection outside the sandbox, apart from the app's copy of gov.nist. Same calls and behaviour:
 * stacks kept by name and never evicted (a stopped one revives when it gets a listening point
 * again), factories made once.
 */
public class SandboxSipFactory {

    private static SandboxSipFactory instance;

    private String pathName = "gov.nist";
    private final Hashtable<String, SipStack> stacksByName = new Hashtable<>();
    private MessageFactory messageFactory;
    private HeaderFactory headerFactory;
    private AddressFactory addressFactory;

    public static synchronized SandboxSipFactory getInstance() {
        if (instance == null) {
            instance = new SandboxSipFactory();
        }
        return instance;
    }

    public synchronized SipStack createSipStack(Properties properties) throws PeerUnavailableException {
        String name = properties.getProperty("javax.sip.STACK_NAME");
        if (name == null) {
            throw new PeerUnavailableException("Missing javax.sip.STACK_NAME property");
        }
        SipStack stack = stacksByName.get(name);
        if (stack == null) {
            stack = (SipStack) create(".javax.sip.SipStackImpl", properties);
            stacksByName.put(name, stack);
        }
        return stack;
    }

    public synchronized MessageFactory createMessageFactory() throws PeerUnavailableException {
        if (messageFactory == null) {
            messageFactory = (MessageFactory) create(".javax.sip.message.MessageFactoryImpl", null);
        }
        return messageFactory;
    }

    public synchronized HeaderFactory createHeaderFactory() throws PeerUnavailableException {
        if (headerFactory == null) {
            headerFactory = (HeaderFactory) create(".javax.sip.header.HeaderFactoryImpl", null);
        }
        return headerFactory;
    }

    public synchronized AddressFactory createAddressFactory() throws PeerUnavailableException {
        if (addressFactory == null) {
            addressFactory = (AddressFactory) create(".javax.sip.address.AddressFactoryImpl", null);
        }
        return addressFactory;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public String getPathName() {
        return pathName;
    }

    private Object create(String suffix, Properties properties) throws PeerUnavailableException {
        try {
            Class<?> type = Class.forName(pathName + suffix);
            return properties == null ? type.getConstructor().newInstance()
                    : type.getConstructor(Properties.class).newInstance(properties);
        } catch (Exception e) {
            throw new PeerUnavailableException("The Peer SIP Stack: " + pathName + suffix
                    + " could not be instantiated. Ensure the Path Name has been set.", e);
        }
    }
}
