/*
 * Sends a runRule request as a SOAP 1.1 call over plain HTTP. The request element is written into
 * an envelope in memory, POSTed to the endpoint, and the reply is read with StAX into a
 * RunRuleResponseE. A reply status of 400 or above becomes a RemoteException that carries the
 * faultstring text when one is found, and other failures are wrapped as RemoteException too. The
 * asynchronous form runs the same call on a new thread and reports back through the callback.
 */
package com.vellelia.lrp_v3.mid.sendmessage;

import com.vellelia.yigo.mid.para.SysPara;

import java.rmi.RemoteException;

/*
 *  WF_RunRuleServiceStub: SOAP 1.1 client of WF_RunRuleService over HTTP
 */
public class WF_RunRuleServiceStub implements WF_RunRuleService {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String targetEndpoint;

    /**
     * Constructor taking the target endpoint
     */
    public WF_RunRuleServiceStub(String targetEndpoint) {
        this.targetEndpoint = targetEndpoint;
    }

    /**
     * Default constructor: the endpoint is the system parameter SMSServiceURL
     */
    public WF_RunRuleServiceStub() {
        // The endpoint is read from the system parameter once, when the stub is built, so a later
        // change to the parameter reaches only stubs built after it.
        this(SysPara.getInstance().get("SMSServiceURL"));
    }

    /**
     * Calls the rule engine synchronously
     */
    public RunRuleResponseE runRule(RunRuleE request) throws RemoteException {
        try {
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            javax.xml.stream.XMLStreamWriter writer = javax.xml.stream.XMLOutputFactory.newInstance()
                .createXMLStreamWriter(body, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("soapenv", "Envelope", SOAP_NS);
            writer.writeNamespace("soapenv", SOAP_NS);
            writer.writeStartElement("soapenv", "Body", SOAP_NS);
            request.serialize(writer);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            // Closing the writer flushes it, so the byte buffer holds the whole envelope before it
            // is sent.
            writer.close();

            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(targetEndpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // SOAP 1.1 expects a SOAPAction header, and an empty quoted value is sent here.
            connection.setRequestProperty("SOAPAction", "\"\"");
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(body.toByteArray());
            }
            int status = connection.getResponseCode();
            try (java.io.InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                javax.xml.stream.XMLStreamReader reader = javax.xml.stream.XMLInputFactory.newInstance().createXMLStreamReader(in);
                if (status >= 400) {
                    // Skips ahead to the faultstring element; if there is none, the message
                    // carries only the status.
                    while (reader.hasNext() && !(reader.isStartElement() && "faultstring".equals(reader.getLocalName())))
                        reader.next();
                    throw new RemoteException("runRule: HTTP " + status + (reader.isStartElement() ? " " + reader.getElementText() : ""));
                }
                return RunRuleResponseE.Factory.parse(reader);
            }
        } catch (RemoteException e) {
            // Rethrown as it is, so the HTTP error above is not wrapped a second time by the
            // general handler.
            throw e;
        } catch (Exception e) {
            throw new RemoteException("runRule: " + e.getMessage(), e);
        }
    }

    /**
     * Calls the rule engine asynchronously
     */
    public void startrunRule(final RunRuleE request, final WF_RunRuleServiceCallbackHandler callback) throws RemoteException {
        // Each call starts its own thread, and an exception from the call goes to
        // receiveErrorrunRule rather than to the caller.
        new Thread(() -> {
            try {
                callback.receiveResultrunRule(runRule(request));
            } catch (Exception e) {
                callback.receiveErrorrunRule(e);
            }
        }).start();
    }
}
