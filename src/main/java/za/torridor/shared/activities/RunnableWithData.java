/*
 * A Runnable carrying one object, set before it runs and read by subclasses through data.
 */
package za.torridor.shared.activities;

public abstract class RunnableWithData implements Runnable 
{   
    protected Object data;
    
    public void setData(Object data)
    {
    	this.data = data;
    }
    
    public Object getData()
    {
    	return data;
    }
}
