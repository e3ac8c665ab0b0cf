/*
 * Abstract base for items, holding shared price, stock, size and rank fields, with two pairs of
 * save and load hooks: one for role items and one for tank items.
 */
package unnamed;

import java.io.IOException;

public abstract class Item
{
  public int type;//类型 枪 甲。。。。
  public int slot;//每个子类用这个来解释
  public String info = "这是信息";
  public String itemName = "物品名字";
  public int price;
  public int stock;
  public int level = 0;
  public int width;
  public int height;
  public int rank;

  public Item() {
  }
  public abstract void writeTo(SaveStore out) throws IOException;

  public abstract void readFrom(SaveStore in) throws IOException;

  public abstract void readTankData(SaveStore in) throws IOException;

  public abstract void writeTankData(SaveStore out) throws IOException;
}
