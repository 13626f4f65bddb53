package graphing;

/**
 * A point with double coordinates: a graph value, or a pixel or grid position.
 */
public class DoubleDouble
{
	public double x;
	public double y;

	public DoubleDouble(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public DoubleDouble clone()
	{
		return new DoubleDouble(x, y);
	}
}
