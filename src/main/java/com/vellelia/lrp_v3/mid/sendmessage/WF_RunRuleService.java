package com.vellelia.lrp_v3.mid.sendmessage;

import java.rmi.RemoteException;

/**
 *  WF_RunRuleService java interface
 */

public interface WF_RunRuleService {
          

        /**
          * Calls the rule engine synchronously
                    * @param request 
         */

        

                public RunRuleResponseE runRule(

                        RunRuleE request)
        

        throws RemoteException
        
        ;

        
       /**
        * Calls the rule engine asynchronously
            * @param request 
        */
        public  void startrunRule(

         RunRuleE request,

            final WF_RunRuleServiceCallbackHandler callback)

            throws RemoteException;

          }
