package com.vellelia.lrp_v3.mid.sendmessage;

/**
 *  WF_RunRuleServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class WF_RunRuleServiceCallbackHandler{

    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the NonBlocking
    * Web service call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be available at the time this callback is called.
    */
    public WF_RunRuleServiceCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public WF_RunRuleServiceCallbackHandler(){
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        return clientData;
     }

        
           /**
            * call back method for runRule method
            * override this method for handling normal response from runRule operation
            */
           public void receiveResultrunRule(
                    RunRuleResponseE result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from runRule operation
           */
            public void receiveErrorrunRule(java.lang.Exception e) {
            }
                


  }
