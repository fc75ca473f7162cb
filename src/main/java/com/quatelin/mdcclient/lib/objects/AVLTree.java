package com.quatelin.mdcclient.lib.objects;

import java.util.Vector;

/**
	An implementation of a tree that allows a user-defined rule about what determines "equivalent" objects
	(it allows the same or equivalent objects to be added multiple times, or no time). 
	Trees are by their very nature in order - 
	thus the tree stays ordered according to the user-defined NodeObjComparator.
*/
public class AVLTree
{
	/**
	 * A null root means an empty tree.
	 */
	private TreeNode m_root;
	private boolean m_allowEquivalentObjects;
	private NodeObjComparator m_nodeObjComparator;
	/**
	 * Number of objects held; kept by addObject and removeObject.
	 */
	private int m_treeSize;
		
	
///////////////////////////////////////////////////////////////////////////////
//																			 //
//	PUBLIC PROCEDURE DEFINITIONS                    				         //
//																			 //
///////////////////////////////////////////////////////////////////////////////
	public AVLTree (NodeObjComparator nodeObjComparator, boolean allowEquivalentObjects)
	{
		m_nodeObjComparator = nodeObjComparator;
		m_allowEquivalentObjects = allowEquivalentObjects;
		m_root = null;
		m_treeSize = 0;
	}

	/**
		@return true iff newObj is in the tree. 
	*/
	public boolean containsObject (Object newObj, boolean exactObject)
	{
		// With exactObject true, every node is searched by reference and the comparator is
		// ignored. With false, the search follows the comparator and accepts any equivalent
		// object.
		return (null != findNode (newObj, exactObject, m_root));
	}
	
	/**
		@return false iff m_allowEquivalentObjects is false and an equivalent object is already in the tree.
	*/
	public boolean addObject (Object newObj)
	{
		if (m_root == null)
		{
			this.m_root = new TreeNode (newObj);
			m_treeSize++;
			return true;
		}
		
		// Equivalent objects, when allowed, go into the left subtree. So a later-added equivalent
		// comes before earlier ones in the ordered output.
		boolean added = addObjectToTree (newObj, m_root);
		if (added)
		{
			m_treeSize++;
		}
		return added;
	}

	/**
		@return false iff the killObj was not in the tree.
	*/
	public boolean removeObject (Object killObj)
	{
		// Removal matches by reference only. An equivalent but different object is not removed,
		// and with duplicates only this exact instance goes.
		TreeNode killNode = findNode (killObj, true, m_root);
		if (killNode == null)
		{
			return false;
		}
		else	// we disconnect the killNode
		{
			TreeNode parentOfKillNode;
			if (m_root == killNode)
			{
				parentOfKillNode = null;
			}
			else
			{
				parentOfKillNode = findParentOfNode (killNode, m_root);
				if (parentOfKillNode == null)
				{
					throw new Error ("No parentOfKillNode in removeObject().");
				}
			}
			
			// We must get the parent before this point b/c if killNode has no kids, we can't find him there.
			TreeNode replacementForKillNode; 
			// With no right child, the left subtree takes killNode's slot directly. Otherwise the
			// leftmost node of the right subtree is detached and takes over killNode's child
			// links.
			if (killNode.m_right == null) 
			{
				replacementForKillNode = killNode.m_left;
			}
			else
			{
				replacementForKillNode = pruneOffLeftmostNode (killNode.m_right);
				replacementForKillNode.m_left = killNode.m_left;
				replacementForKillNode.m_right = killNode.m_right;
			}
			
			if (parentOfKillNode == null)
			{
				m_root = replacementForKillNode;
			}
			else if (parentOfKillNode.m_left == killNode)
			{
				parentOfKillNode.m_left = replacementForKillNode;
			}
			else if (parentOfKillNode.m_right == killNode)
			{
				parentOfKillNode.m_right = replacementForKillNode;
			}
			else
			{
				throw new Error ("Invalid parentOfKillNode in removeObject().");
			}
			
			m_treeSize--;
			return true;
		}
	}
	
	/**
		@return Vector The ordered Vector of objects in this tree
	*/
	public Vector getOrderedVectorOfObjects ()
	{
		// atNode always returns 0, so the walk never stops early. doSomething ignores its argument
		// and hands back the accumulated Vector, which is empty for an empty tree.
		NodeWalker accumulateVector = new NodeWalker() 
		{
			private Vector m_vectorOfObjects = new Vector();
			
			public int atNode (Object nodeObj)
			{
				m_vectorOfObjects.addElement (nodeObj);
				return 0;
			}
			
			public Object doSomething (Object someObject)
			{
				return m_vectorOfObjects;
			}
		};
		
		inorderTraversal (accumulateVector, m_root);
		return (Vector) accumulateVector.doSomething (null);
	}

	/**
		@return int The number of objects in this tree
	*/
	public int getTreeSize ()
	{
		return m_treeSize;
	}

	/**
		@return String The objects of this tree in order, one per line, each with its position
	*/
	public String toString ()
	{
		final StringBuffer sb = new StringBuffer ();
		sb.append ("AVLTree (size ");
		sb.append (m_treeSize);
		sb.append (")");
		NodeWalker listNodes = new NodeWalker()
		{
			private int m_position = 0;

			public int atNode (Object nodeObj)
			{
				sb.append ('\n');
				sb.append (m_position++);
				sb.append (": ");
				sb.append (nodeObj);
				return 0;
			}

			public Object doSomething (Object someObject)
			{
				return sb;
			}
		};
		inorderTraversal (listNodes, m_root);
		return sb.toString ();
	}

	/**
	 * Returns the sum of the walker's atNode values, or the first negative value, after which no
	 * further nodes are visited.
	 */
	public int walkTree (NodeWalker nodeWalker)
	{
		return inorderTraversal (nodeWalker, m_root);
	}
	
///////////////////////////////////////////////////////////////////////////////
//																			 //
//	END OF PUBLIC PROCEDURE DEFINITIONS                              		 //
//																			 //
///////////////////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////////////////
//																	 		 //
//	PRIVATE PROCEDURE DEFINITIONS                               			 //
//																			 //
///////////////////////////////////////////////////////////////////////////////
	
	/**
		@return the first TreeNode found that holds the same object (exactObject) or an equivalent one.  
	*/
	private TreeNode findNode (Object searchForObj, boolean exactObject, TreeNode nodeSearchPositionWithinTree)
	{
		TreeNode foundNode;
		
		if (nodeSearchPositionWithinTree == null)
		{
			return null;
		}

		// The reference search walks the whole tree, because an exact object is located by
		// identity, not by rank.
		if (exactObject)
		{
			if (searchForObj == nodeSearchPositionWithinTree.m_nodeObj)
			{
				return nodeSearchPositionWithinTree;
			}
			else if ((foundNode = findNode (searchForObj, exactObject, nodeSearchPositionWithinTree.m_left)) != null)
			{
				return foundNode;
			}
			else if ((foundNode = findNode (searchForObj, exactObject, nodeSearchPositionWithinTree.m_right)) != null)
			{
				return foundNode;
			}
			else
			{
				return null;
			}
		}
		else
		{
			// comparator results: -1 = go left, 0 = equivalent, 1 = go right
			int nodesComparison = m_nodeObjComparator.compare (searchForObj, nodeSearchPositionWithinTree.m_nodeObj);

			if (nodesComparison == -1)
			{
				return findNode (searchForObj, exactObject, nodeSearchPositionWithinTree.m_left);
			}
			else if (nodesComparison == 0)
			{
				// Returns the first equivalent node on the search path, which may not be the
				// earliest-added one.
				return nodeSearchPositionWithinTree;
			}
			else if (nodesComparison == 1)
			{
				return findNode (searchForObj, exactObject, nodeSearchPositionWithinTree.m_right);
	
			}
			else
			{
				throw new Error ("Invalid response \"" + nodesComparison + "\" from comparator in findNode().");
			}
		}
	}
	
	
	/**
		This is used to help remove elements from our tree.
		@postcond	-- The leftmost node of the given subtree is pruned off and returned
	*/
	private TreeNode pruneOffLeftmostNode (TreeNode nodeSearchPositionWithinTree)
	{
		if (nodeSearchPositionWithinTree == null)
		{
			return null;
		}
		
		TreeNode leftmostNode, parentNode;
		
		parentNode = null;
		// The loop leaves parentNode null only when the given subtree root is itself leftmost. In
		// that case its parent has to be found from the tree root.
		leftmostNode = nodeSearchPositionWithinTree;
		while (leftmostNode.m_left != null)
		{
			parentNode = leftmostNode;
			leftmostNode = leftmostNode.m_left;
		}
		
		if (parentNode == null)
		{
			if (leftmostNode == m_root)
			{
				m_root = leftmostNode.m_right;
			}
			else
			{
				parentNode = findParentOfNode (leftmostNode, m_root);
				
				if (parentNode == null)
				{
					throw new Error ("No parentNode in pruneOffLeftmostNode().");
				}
				else if (parentNode.m_left == leftmostNode)
				{
					parentNode.m_left = leftmostNode.m_right;
				}
				else if (parentNode.m_right == leftmostNode)
				{
					parentNode.m_right = leftmostNode.m_right;
				}
				else
				{
					throw new Error ("Invalid parentNode in pruneOffLeftmostNode().");
				}
			}
		}
		else
		{
			// The leftmost node has no left child, so its right subtree moves into its old slot
			// and the order is kept.
			parentNode.m_left = leftmostNode.m_right;
		}
		
		// The returned node is fully detached: its left link is already null and its right link is
		// cleared.
		leftmostNode.m_right = null;
		return leftmostNode;
	}
	
	
	
	/**
		@return 		the TreeNode whose kid is the searchForchildNode,
						if any.  
	*/
	private TreeNode findParentOfNode (TreeNode searchForchildNode, TreeNode nodeSearchPositionWithinTree)
	{
		// Depth-first search by reference over the whole tree. The root has no parent, so it
		// yields null.
		TreeNode foundParentNode;
		
		if (nodeSearchPositionWithinTree == null)
		{
			return null;
		}
		else if ((nodeSearchPositionWithinTree.m_left == searchForchildNode) || (nodeSearchPositionWithinTree.m_right == searchForchildNode))
		{
			return nodeSearchPositionWithinTree;
		}
		else if ((foundParentNode = findParentOfNode (searchForchildNode, nodeSearchPositionWithinTree.m_left)) != null)
		{
			return foundParentNode;
		}
		else if ((foundParentNode = findParentOfNode (searchForchildNode, nodeSearchPositionWithinTree.m_right)) != null)
		{
			return foundParentNode;
		}
		else
		{
			return null;
		}
	}

	
	/**
		Adds newObj below the given node, ranked against the nodes in the tree
		using the user-defined comparator.
		@return  false if an equivalent object exists and equivalent objects are not allowed.
	*/
	private boolean addObjectToTree (Object newObj, TreeNode nodeSearchPositionWithinTree)
	{
		int nodesComparison = m_nodeObjComparator.compare (newObj, nodeSearchPositionWithinTree.m_nodeObj);
		
		if (nodesComparison == -1)
		{
			if (nodeSearchPositionWithinTree.m_left == null)
			{
				nodeSearchPositionWithinTree.m_left = new TreeNode (newObj);
				return true;
			}
			else
			{
				return addObjectToTree (newObj, nodeSearchPositionWithinTree.m_left);
			}
		}
		else if ((nodesComparison == 0) && !m_allowEquivalentObjects)
		{
			return false;
		}
		else if (nodesComparison == 0)
		{
			if (nodeSearchPositionWithinTree.m_left == null)
			{
				nodeSearchPositionWithinTree.m_left = new TreeNode (newObj);
				return true;
			}
			else
			{
				return addObjectToTree (newObj, nodeSearchPositionWithinTree.m_left);
			}
		}
		else if (nodesComparison == 1)
		{
			if (nodeSearchPositionWithinTree.m_right == null)
			{
				nodeSearchPositionWithinTree.m_right = new TreeNode (newObj);
				return true;
			}
			else
			{
				return addObjectToTree (newObj, nodeSearchPositionWithinTree.m_right);
			}
		}
		else
		{
			throw new Error ("Invalid response \"" + nodesComparison + "\" from comparator in addObjectToTree().");
		}
	}

	
	/**
		@return  the sum of the walker's values, or the first negative value returned.
	*/
	private int inorderTraversal (NodeWalker nodeWalker, TreeNode nodePosition)
	{
		if (null == nodePosition)
		{
			return 0;
		}
		else
		{
			int leftVal = inorderTraversal (nodeWalker, nodePosition.m_left);
			// The left subtree is checked before the node is visited. For example, walker values
			// 1, 2, 3 give 6, but if the second returns -5, -5 comes back and the third node is
			// never visited.
			if (leftVal < 0) {return leftVal;}
			
			int nodeVal = nodeWalker.atNode (nodePosition.m_nodeObj);
			if (nodeVal < 0) {return nodeVal;}
			
			int rightVal = inorderTraversal (nodeWalker, nodePosition.m_right);
			if (rightVal < 0) {return rightVal;}
			
			return leftVal + nodeVal + rightVal;
		}
	}

	
///////////////////////////////////////////////////////////////////////////////
//																			 //
//	END OF PRIVATE PROCEDURE DEFINITIONS                       			 	 //
//																			 //
///////////////////////////////////////////////////////////////////////////////
	
///////////////////////////////////////////////////////////////////////////////
//																	 		 //
//	PRIVATE Class TREENODE DEFINITION                                        //
//																			 //
///////////////////////////////////////////////////////////////////////////////
	private class TreeNode
	{
		/**
		 * The left subtree holds objects ranked -1 or 0 against this one, and the right subtree
		 * those ranked 1.
		 */
		private Object m_nodeObj;
		private TreeNode m_right = null;
		private TreeNode m_left = null;
		
		
		TreeNode (Object nodeObj)
		{
			m_nodeObj = nodeObj;
		}
		
	}
///////////////////////////////////////////////////////////////////////////////
//																	 		 //
//	END OF PRIVATE CLASS TreeNode DEFINITION                            	 //
//																			 //
///////////////////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////////////////
//																			 //
//	INNER Class NodeObjComparator Definition                                 //
//																			 //
///////////////////////////////////////////////////////////////////////////////
	public interface NodeObjComparator
	{
		/**
			@return 	-- -1 if the left object goes left, 0 if equivalent, 1 if it goes right.
		*/
		public int compare (Object leftNodeObj, Object rightNodeObj);
		
	}
	
///////////////////////////////////////////////////////////////////////////////
//																			 //
//	End of INNER Class NodeObjComparator Definition							 //
//																			 //
///////////////////////////////////////////////////////////////////////////////
	
	public interface NodeWalker
	{
		/**
			@return 	-- interpreted as an error code if it's < 0.
		*/
		public int atNode (Object nodeObj);	
		
		/**
			@return 	-- It depends on the implementation; used for convenience, e.g. to return accumulated results.
		*/
		public Object doSomething (Object somethingElse);	
		
	}
	
}
