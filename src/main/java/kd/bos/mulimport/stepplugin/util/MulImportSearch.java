/*
 * Hands out tree search hits one per call. The first search for a text uses
 * TreeNode.getTreeNodeListByText to find matches on each root, each child and each grandchild, and
 * queues them all. Later calls with the same text poll the next queued node, while a new text
 * clears the queue and reruns the lookup. The queue, the last text and the flags live in fields,
 * so the state carries across calls and is part of the Serializable form.
 */
package kd.bos.mulimport.stepplugin.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.util.CollectionUtils;

public class MulImportSearch implements Serializable {

  private static final long serialVersionUID = 2022046614691331240L;

  /**
   * 一级节点
   */
  private List<TreeNode> roots;

  /**
   * 搜索出来的结果集
   */
  private Queue<TreeNode> searchNodesQueue = new LinkedList<>();

  /**
   * 上一次搜索的内容
   */
  private String oldSearchText;

  /**
   * 是否已经搜索完毕
   */
  private boolean searched = false;

  /**
   * 是否已经加载了所有一级节点
   */
  private boolean loadedAllApp = false;

  /**
   * 搜索结果为空，没有后续了
   */
  private boolean searchedEmpty = false;

  /**
   * Leaves roots null, so setRoots must be called before the first search, since the walk iterates
   * roots.
   */
  public MulImportSearch() {

  }

  public MulImportSearch(List<TreeNode> roots) {
    this.roots = roots;
  }

  /**
   * Walks the tree at most once per text. searched is reset only by clear or setSearched, so once
   * the queue drains, later calls with the same text get no new hits.
   */
  private void collectSearchNodes(String searchText) {
    if (searched) {
      return;
    }
      searchAllNode(searchText);
      searched = true;
      // 搜索完毕后，记录是否没有搜索到任何结果
      searchedEmpty = searchNodesQueue.isEmpty();

  }

  /**
   * Example: if the text matches nodes A and B, three calls return A, then B, then failure with
   * code 0. A text matching nothing fails on the first call with code 1.
   */
  public SearchResult search(String searchText) {
    SearchResult result = new SearchResult();
    // 搜索内容变化时，重置搜索状态
    if (!StringUtils.equals(searchText, oldSearchText)) {
      clear(searchText);
    }
    TreeNode searchNode = null;
    // 从队列中拿一个节点结果
    searchNode = searchNodesQueue.poll();
    // 如果有结果
    if (searchNode != null) {
      result.setSuccess(true).setData(searchNode);
      return result;
    }
    // 已缓存的结果已经用完了，尚未搜索时进行搜索
    collectSearchNodes(searchText);
    // 已经搜索完了，就需要拿最新的搜索结果
    searchNode = searchNodesQueue.poll();
    if (searchNode != null) {
      result.setSuccess(true).setData(searchNode);
      return result;
    }
    // 没有结果了：搜索结果为空时错误码为1，否则为0
    int errCode = searchedEmpty ? 1 : 0;
    result.setSuccess(false).setErrorCode(errCode);
    return result;
  }

  /**
   * Leaves searchedEmpty as it is, because the next walk overwrites it before search reads it
   * again.
   */
  public void clear(String searchText) {
    searchNodesQueue.clear();
    this.oldSearchText = searchText;
    this.searched = false;
  }

  private void searchRoot(String searchText) {
    List<TreeNode> cloudNodes = roots;
    if (cloudNodes == null || cloudNodes.isEmpty()) {
      return;
    }
    List<TreeNode> searchedRoot = new ArrayList<>(10);
    for (TreeNode root : roots) {
      root.getTreeNodeListByText(searchedRoot, searchText, 1);
    }
    searchNodesQueue.addAll(searchedRoot);
  }

  private void searchEntryNode(String searchText) {
    List<TreeNode> searchedEntry = new ArrayList<>(10);
    for (TreeNode root : roots) {
      List<TreeNode> entryNodes = root.getChildren();
      if (CollectionUtils.isNotEmpty(entryNodes)) {
        for (TreeNode entryNode : entryNodes) {
          entryNode.getTreeNodeListByText(searchedEntry, searchText, 1);
        }
      }
    }
    searchNodesQueue.addAll(searchedEntry);
  }

  /**
   * Hits are queued in walk order: first the root's lookup, then for each child its own lookup
   * followed by its children's lookups. The last argument passed is 1, 2 or 3 according to depth.
   */
  private void searchAllNode(String searchText) {
    List<TreeNode> searchedNode = new ArrayList<>(10);
    for (TreeNode root : roots) {
      root.getTreeNodeListByText(searchedNode, searchText, 1);
      List<TreeNode> entryNodes = root.getChildren();
      if (CollectionUtils.isNotEmpty(entryNodes)) {
        for (TreeNode entryNode : entryNodes) {
          entryNode.getTreeNodeListByText(searchedNode, searchText, 2);
          List<TreeNode> subEntryNodes = entryNode.getChildren();
          if (CollectionUtils.isNotEmpty(subEntryNodes)) {
            for (TreeNode subEntryNode : subEntryNodes) {
              subEntryNode.getTreeNodeListByText(searchedNode, searchText, 3);
            }
          }
        }
      }
    }
    searchNodesQueue.addAll(searchedNode);
  }

  private boolean containsText(TreeNode node, String searchText) {
    // Case-sensitive substring test on the node text.
    return node.getText().contains(searchText);
  }

  public List<TreeNode> getRoots() {
    return roots;
  }

  public void setRoots(List<TreeNode> roots) {
    this.roots = roots;
  }

  public String getOldSearchText() {
    return oldSearchText;
  }

  public void setOldSearchText(String oldSearchText) {
    this.oldSearchText = oldSearchText;
  }

  public boolean isSearched() {
    return searched;
  }

  /**
   * Setting this to true while the queue is empty makes the next search with the same text fail
   * without walking the tree.
   */
  public void setSearched(boolean searched) {
    this.searched = searched;
  }

  public boolean isLoadedAllApp() {
    return loadedAllApp;
  }

  public void setLoadedAllApp(boolean loadedAllApp) {
    this.loadedAllApp = loadedAllApp;
  }

  /**
   * Returns the live queue, so polling it outside search consumes hits that search would otherwise
   * have returned.
   */
  public Queue<TreeNode> getSearchNodesQueue() {
    return searchNodesQueue;
  }

  public void setSearchNodesQueue(Queue<TreeNode> searchNodesQueue) {
    this.searchNodesQueue = searchNodesQueue;
  }

  public boolean isSearchedEmpty() {
    return searchedEmpty;
  }

  public void setSearchedEmpty(boolean searchedEmpty) {
    this.searchedEmpty = searchedEmpty;
  }

}
