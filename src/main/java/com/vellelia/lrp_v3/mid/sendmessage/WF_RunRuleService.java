package com.vellelia.lrp_v3.mid.sendmessage;

import java.rmi.RemoteException;

/**
 *  WF_RunRuleService java interface
 */

public interface WF_RunRuleService {
          

        /**
          * Calls the rule engine synchronously
                    * @param runRule12 
         */

        

                public RunRuleResponseE runRule(

                        RunRuleE runRule12)
        

        throws RemoteException
        
        ;

        
       /**
        * Calls the rule engine asynchronously
            * @param runRule12 
        */
        public  void startrunRule(

         RunRuleE runRule12,

            final WF_RunRuleServiceCallbackHandler callback)

            throws RemoteException;

          }
