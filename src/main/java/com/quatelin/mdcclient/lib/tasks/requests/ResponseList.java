package com.quatelin.mdcclient.lib.tasks.requests;

import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchResponseMessageDO;
import com.quatelin.mdcclient.protocol.messages.DispatchResponseMessage;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * We really only need to add on the ability to find and remove by the identifying 
 * key.  Since our identifying key is different for different response message 
 * types, we don't particularly care but we should use preset type flags to 
 * determine which identifier to use.
 *
 */
public class ResponseList<E> extends ArrayList<E> 
    {
        /**
         * Converts the int key to decimal text, so 42 becomes "42" and can be compared with
         * getMUWKeyString().
         */
        public DispatchResponseMessage removeByContext(int _context)
            {
                return this.removeByContext(String.valueOf(_context));
            }
        /**
         * Removes and returns the first DispatchResponseMessage whose key matches _context. The
         * key is the MUW key string for response type 1 and the request ID for type 0. Elements of
         * other classes and other response types are skipped.
         */
        public DispatchResponseMessage removeByContext(String _context)
            {
                DispatchResponseMessage o = null;
                
                for(Iterator<E> it = this.iterator(); it.hasNext(); )
                    {
                        E e = it.next();

                        if(e instanceof DispatchResponseMessage)
                            {
                                o = (DispatchResponseMessage)e;

                                // response type 1 is keyed by MUW key
                                if(o.getDispRespMsgDO().getResponseType() == DispatchResponseMessageDO.NO_SHOW_RESP_TYPE)
                                    {
                                        if(o.getDispRespMsgDO().getMUWKeyString().equals(_context))
                                            {
                                                it.remove();
                                                return o;
                                            }
                                    }                   
                                    
                                // response type 0 is keyed by request id
                                if(o.getDispRespMsgDO().getResponseType() == DispatchResponseMessageDO.BREAK_RESP_TYPE)
                                    {
                                        if(o.getDispRespMsgDO().getRequestID().equals(_context))
                                            {
                                                it.remove();
                                                return o;
                                            }                                                
                                    }
                            }  
                    }

                return o;            
            }
        
    }
