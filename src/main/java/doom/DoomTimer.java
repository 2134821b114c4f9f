/*
 * Thread that keeps calling Press on the canvas. Its pause depends on the canvas state, and while
 * state is 1 it counts waitfire down with repaints.
 */
package doom;

class DoomTimer extends Thread
{
    DoomCanvas dc;
    DoomTimer(DoomCanvas dc)
	{
	    this.dc=dc;
	}

    void Wait()
	{
	    if (dc.state==4)
		{
		    // Polls every 10 ms until the state leaves 4.
		    while (dc.state==4) {try{Thread.sleep(10);}catch (Exception e){}}
		}
	    else if (dc.state==6) {try{Thread.sleep(160);}catch (Exception e){}}
	    else {try{Thread.sleep(80);}catch (Exception e){}}
	}

    public void run()
	{
	    while (true)
		{
		    Wait();

		    while ((dc.state==1)&&(dc.waitfire>0))
			{
			    dc.waitfire--;
			    dc.repaint();
			    Wait();
			}
		    dc.Press();
		}
	}
}
