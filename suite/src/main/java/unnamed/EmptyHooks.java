/*
 * Provides start, stop and update hooks whose bodies do nothing.
 */
package unnamed;

public class EmptyHooks
{
    public void onStart()
    {
    }
    
    public void onStop()
    {
    }
    
    public void onUpdate()
    {
    }
}
