/*
 * Map object that scripts drive through callApi: one call sets its sprite and registers it at
 * state 0, and another runs its script and sets state 1.
 */
package unnamed;

//可交互对象
public final class Box extends MapObject
  implements GameScreen
{
  public int boxId;
  public String boxName;

  public Box(int boxId)
  {
    this.boxId = boxId;
  }

  public final int getBoxId()
  {
    return this.boxId;
  }

  public final void callApi(GameHost host, String method)
  {
    System.out.println("Box callApi:" + method);

    if (method.equals("initKSpriteX")) {
      // The first popped string is passed last to loadSprite, so swapping the pops would swap the
      // two paths.
      String imagePath = host.popString();

      setSprite(ImageLoader.loadSprite(host
        .popString(), imagePath));
      if (this.animation != null) {
        this.animation.setFinished(true);
        this.animation = null;
      }
      setState(0);
      BattleData.addBox(this);
    } else if (method
      .equals("openRock")) {
      runScript(host);
      setState(1);
    }
  }
}
