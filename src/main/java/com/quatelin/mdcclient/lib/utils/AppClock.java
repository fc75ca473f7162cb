package com.quatelin.mdcclient.lib.utils;

/**
 * The server delta is static, so every caller shares one offset whether or not it went through
 * getInstance().
 */
public class AppClock 
    {
        public static AppClock getInstance()
            {
                if(m_Instance == null)
                    {
                        m_Instance = new AppClock();
                    }
                
                return m_Instance;
            }

        /**
         * Returns the current time adjusted by the noted delta from the
         * server side time.
         *  
         * @return the adjusted current time in milliseconds
         */
        public static long getCurrentMiliseconds()
            {
                // grab the current time
                long now = System.currentTimeMillis();
                        
                // return the noted adjustment from the server side time
                return now + s_ServerDeltaMilliseconds;
            }
        
        /**
         * Stores server minus local time. With the server 1500 ms ahead, the delta is +1500 and
         * getCurrentMiliseconds() adds it to every reading.
         */
        public void setCurrentServerTime(long _ServerMiliseconds)
            {
                s_ServerDeltaMilliseconds = _ServerMiliseconds - System.currentTimeMillis();
            }
        
        /**
         * Passing false leaves the delta unchanged.
         */
        public void terminate(boolean _terminate)
            {
                if(_terminate)
                    {
                        s_ServerDeltaMilliseconds = 0;
                    }
            }
        
        public void reset()
            {
                this.terminate(true);
            }
        
        /**
         * Creating the instance clears any delta already set through the static field.
         */
        private AppClock()
            {
                s_ServerDeltaMilliseconds = 0;
            }
        
        private boolean m_Terminate = false;
        
        private static AppClock m_Instance;

        private static long s_ServerDeltaMilliseconds;
        
    }
