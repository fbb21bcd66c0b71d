/*
 * Page contract: consume a back press, or react when the back stack becomes visible.
 */
package com.mx.garralia.core.Interface;

public interface IMultistatgePage
{
   boolean consumeBackPress();
   void onBackStackVisible();
}
