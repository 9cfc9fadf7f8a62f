/*
 * Holds a handler that MainActivity.onCreate publishes so other code can post to it.
 */
package com.garlano.npolls;

import android.os.Handler;

public class Global
{
   public static Handler m_Handler = null;
}
