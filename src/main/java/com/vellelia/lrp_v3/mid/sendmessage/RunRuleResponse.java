package com.vellelia.lrp_v3.mid.sendmessage;

/**
 *  RunRuleResponse bean class: the runRuleResponse type of WF_RunRuleService
 */
public class RunRuleResponse {

    protected java.lang.String local_return;

    public java.lang.String get_return() { return local_return; }

    public void set_return(java.lang.String param) { this.local_return = param; }

    /**
     *  Factory class that keeps the parse method
     */
    public static class Factory {

        /**
         * Reads a runRuleResponse element from the reader, which stands on or before its start element.
         */
        public static RunRuleResponse parse(javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception {
            RunRuleResponse object = new RunRuleResponse();
            object.set_return(RunRule.readFields(reader).get("return"));
            return object;
        }
    }
}
