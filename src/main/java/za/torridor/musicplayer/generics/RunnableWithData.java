/*
 * Abstract Runnable that carries one untyped payload, which callers set before running it and
 * subclasses read.
 */
package za.torridor.musicplayer.generics;

public abstract class RunnableWithData implements Runnable
{
	protected Object data;

	public void setData(final Object data)
	{
		this.data = data;
	}

	public Object getData()
	{
		return data;
	}
}// RunnableWithData class
