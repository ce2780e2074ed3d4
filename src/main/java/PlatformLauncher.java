/**
 * Opens a fixed URL through the MIDlet's platformRequest on a thread started by the constructor,
 * so the caller does not wait; any failure is ignored.
 */
public final class PlatformLauncher implements Runnable
{
  public String url = "http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel";

  public PlatformLauncher()
  {
    new Thread(this).start();
  }

  public final void run()
  {
    try
    {
      GloftRF09.app.platformRequest(this.url);
    }
    catch (Exception e)
    {
    }
  }
}
