/*
 * Tree node holding a kind, a level and its child nodes.
 */
package game.element;

public final class TreeNode
{
  public byte kind;
  public byte level;
  public TreeNode[] children;
}
