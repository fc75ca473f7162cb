/*
 * Keeps a doubly linked list that grows and shrinks at both ends: push and pop work at the head,
 * append and eject at the tail, and peekFirst and peekLast read an end without removing it. All
 * methods share head, tail and length and keep them in step, so both ends are null exactly when
 * length is 0. iterator walks from head along next links, and reverse returns an Iterable that
 * walks from tail along previous links.
 */
package com.quatelin.mdcclient.lib.objects;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Deque<E> implements Iterable<E>
{
    /**
     * head and tail are package-visible, so any code in this package that changes them directly
     * must also keep length and the end links consistent.
     */
    Node head = null;
    Node tail = null;

    int length = 0;

    /**
     * Inner (non-static) class, so each node shares the Deque's type parameter E; previous points
     * toward head and next toward tail.
     */
    class Node
    {
        private E value;
        private Node next;
        private Node previous;
    
        public Node(E value, Node next, Node previous)
        {
            this.value = value;
            this.next = next;
            this.previous = previous;
        }
    }

    public boolean isEmpty()
    {
        return(head == null);
    }

    public int size()
    {
        return length;
    }

    public void clear()
    {
        head = tail = null;
        length = 0;
    }

    public void push(E value)
    {
        // On an empty list the single new node is both head and tail; otherwise it links to the
        // old head and replaces it, e.g. push(a) on [b,c] gives [a,b,c].
        if(head == null) {
            head = new Node(value, null, null);
            tail = head;
            length += 1;
        }
        else {
            Node temp = new Node(value, head, null);
            head.previous = temp;
            head = temp;
            length += 1;
        }
    }

    public void append(E value)
    {
        if(head == null) {
            head = new Node(value, null, null);
            tail = head;
            length += 1;
        }
        else {
            Node temp = new Node(value, null, tail);
            tail.next = temp;
            tail = temp;
            length += 1;
        }
    }

    public E pop()
    {
        E value;
        
        if(head != null) {
            value = head.value;
            head = head.next;
            if(head != null) {
                head.previous = null;
            }
            else {
                // The removed node was the only one, so tail takes the now-null head; e.g. pop on
                // [a] returns a and leaves head, tail and length at null, null, 0.
                tail = head;
            }
            length -= 1;
            return value;
        }
        else {
            // Removing from an empty list throws NoSuchElementException instead of returning a
            // value, so callers check isEmpty first.
            throw new NoSuchElementException("List is empty.");
        }
    }

    public E eject()
    {
        E value;
        
        if(tail != null) {
            value = tail.value;
            tail = tail.previous;
            if(tail != null) {
                tail.next = null;
            }
            else {
                // Mirrors pop: removing the only node clears head as well as tail.
                head = tail;
            }
            length -= 1;
            return value;
        }
        else {
            throw new NoSuchElementException("List is empty.");
        }
    }

    public E peekFirst()
    {
        if(head != null) {
            return head.value;
        }
        
        throw new NoSuchElementException("List is empty.");
    }

    public E peekLast()
    {
        if(tail != null) {
            return tail.value;
        }
        
        throw new NoSuchElementException("List is empty.");
    }
    
    @Override
    public Iterator<E> iterator()
    {
        return new Iterator<E> () {
            
            // Iteration reads the live nodes, starting from whatever head is when iterator() is
            // called.
            Node current = head;
            
            @Override
            public E next()
            {
                E value = current.value;
                current = current.next;
                return value;
            }
            
            @Override
            public boolean hasNext()
            {
                return(current != null);
            }
            
            @Override
            public void remove()
            {
                throw new UnsupportedOperationException("remove() not available.");
            }
        };
    }

    public Iterable<E> reverse()
    {
        return new Iterable<E> () {
            @Override
            public Iterator<E> iterator() {
                return new Iterator<E> () {
                    // Starts at tail and follows previous links, so [a,b,c] is yielded as c, b, a.
                    Node current = tail;
            
                    @Override
                    public E next() {
                        E value = current.value;
                        current = current.previous;
                        return value;
                    }
            
                    @Override
                    public boolean hasNext() {
                        return (current != null);
                    }
            
                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException("remove() not available.");
                    }
                };
            }
        };
    }
    
}
