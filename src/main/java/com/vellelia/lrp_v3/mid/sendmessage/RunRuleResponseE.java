package com.vellelia.lrp_v3.mid.sendmessage;

/**
 *  RunRuleResponseE bean class: the runRuleResponse element of WF_RunRuleService
 */
public class RunRuleResponseE {

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(
        RunRule.NAMESPACE, "runRuleResponse", "ns1");

    protected RunRuleResponse localRunRuleResponse;

    public RunRuleResponse getRunRuleResponse() { return localRunRuleResponse; }

    public void setRunRuleResponse(RunRuleResponse param) { this.localRunRuleResponse = param; }

    /**
     *  Factory class that keeps the parse method
     */
    public static class Factory {

        /**
         * Reads the runRuleResponse element (skipping what comes before it, e.g. the SOAP envelope).
         */
        public static RunRuleResponseE parse(javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception {
            while (reader.hasNext() && !(reader.isStartElement() && MY_QNAME.getLocalPart().equals(reader.getLocalName())))
                reader.next();
            if (!reader.isStartElement())
                throw new org.apache.axis2.databinding.ADBException("no runRuleResponse in the message");
            RunRuleResponseE object = new RunRuleResponseE();
            object.setRunRuleResponse((RunRuleResponse) ExtensionMapper.getTypeObject(
                reader.getNamespaceURI(), reader.getLocalName(), reader));
            return object;
        }
    }
}
