// Stand-in for the platform's kd.bos.entity.tree.TreeNode: a node of a tree (an organization view) by id.
package kd.bos.entity.tree;

public class TreeNode {
    private final String id;

    public TreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
