/*
 * Maps an XML element, identified by namespace URI and local type name, to the parser for the
 * rule-engine request or response type, and returns the object parsed from the reader.
 */
package com.vellelia.lrp_v3.mid.sendmessage;

public class ExtensionMapper
{

    public static java.lang.Object getTypeObject(java.lang.String namespaceURI,
                                                 java.lang.String typeName,
                                                 javax.xml.stream.XMLStreamReader reader)
        throws java.lang.Exception
    {
        
        
                  if (
                  "http://server.ws.linkey.cn/".equals(namespaceURI) &&
                  "runRule".equals(typeName)){
                   
                            return  RunRule.Factory.parse(reader);
                        

                  }

                  if (
                  "http://server.ws.linkey.cn/".equals(namespaceURI) &&
                  "runRuleResponse".equals(typeName)){
                   
                            return  RunRuleResponse.Factory.parse(reader);
                        

                  }

              // Any other namespace and name pair, including a matching name under a different
              // namespace, ends in an ADBException.
              throw new org.apache.axis2.databinding.ADBException("Unsupported type " + namespaceURI + " " + typeName);
          
    }

}
