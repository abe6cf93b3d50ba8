/*
 * Wraps a RunRule as the runRule element of the service namespace, written with prefix ns1, for
 * use inside the SOAP body.
 */
package com.vellelia.lrp_v3.mid.sendmessage;

/**
 *  RunRuleE bean class: the runRule element of WF_RunRuleService
 */
public class RunRuleE {

    public static final javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(
        RunRule.NAMESPACE, "runRule", "ns1");

    protected RunRule localRunRule;

    public RunRule getRunRule() { return localRunRule; }

    public void setRunRule(RunRule param) { this.localRunRule = param; }

    public void serialize(javax.xml.stream.XMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        // The inner RunRule must be set before serializing, because it supplies all of the
        // element's content.
        if (localRunRule == null) throw new org.apache.axis2.databinding.ADBException("runRule cannot be null!");
        localRunRule.serialize(MY_QNAME, xmlWriter);
    }
}
