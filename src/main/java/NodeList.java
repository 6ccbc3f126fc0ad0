/** Doubly linked list of creatures that reuses removed nodes through a free list. */
public final class NodeList
{
  /**
   * First node of the free list of recycled creatures; acquire takes nodes from here before it
   * allocates.
   */
  private Creature freeHead;
  /**
   * Most recently recycled node, the free-list end that recycle appends to.
   */
  private Creature lastAdded;
  /**
   * Ends of the active list; acquire appends at the tail.
   */
  private Creature head;
  private Creature tail;

  /**
   * Reuses the free-list head if there is one, otherwise creates a creature, and appends it to the
   * active list.
   */
  public final Creature acquire(GameArea gameArea)
  {
    Creature creature = null;
    if (this.freeHead != null)
    {
      // Detach the reused node from the rest of the free list before linking it into the active
      // list.
      if (this.freeHead.getNext() != null) {
        this.freeHead.getNext().setPrev(null);
      }
      Creature next = this.freeHead.getNext();
      this.freeHead.setNext(null);
      if (this.tail != null)
      {
        this.freeHead.setPrev(this.tail);
        this.tail.setNext(this.freeHead);
      }
      this.tail = this.freeHead;
      if (this.head == null)
        this.head = this.freeHead;
      // If the reused node was the last recycled one, clear lastAdded so recycle does not link
      // onto a node that is now active.
      if (this.lastAdded == this.freeHead)
        this.lastAdded = null;
      creature = this.freeHead;
      this.freeHead = next;
    }
    else
    {
      creature = new Creature(gameArea);
      creature.setNext(null);
      if (this.tail != null)
      {
        creature.setPrev(this.tail);
        this.tail.setNext(creature);
      }
      this.tail = creature;
      if (this.head == null)
        this.head = creature;
    }
    return creature;
  }

  /**
   * Unlinks the creature from the active list, fixing head and tail, then appends it to the free
   * list.
   */
  public final void recycle(Creature creature)
  {
    if (creature.getPrev() != null) {
      creature
        .getPrev().setNext(creature
        .getNext());
    }
    if (creature.getNext() != null) {
      creature
        .getNext().setPrev(creature
        .getPrev());
    }
    if (this.head == creature) {
      this.head = creature.getNext();
    }
    if (this.tail == creature) {
      this.tail = creature.getPrev();
    }
    creature.setNext(null);
    if (this.freeHead == null)
    {
      this.freeHead = creature;
      creature.setPrev(null);
    }
    if (this.lastAdded != null)
    {
      creature.setPrev(this.lastAdded);
      this.lastAdded.setNext(creature);
    }
    else
    {
      creature.setPrev(null);
    }
    this.lastAdded = creature;
  }

  public final Creature getHead()
  {
    return this.head;
  }

  public final int size()
  {
    int count = 0;
    // Counts by walking the active list, so the cost grows with its length.
    for (Creature creature = getHead(); 
      creature != null; creature = creature.getNext()) {
      count++;
    }
    return count;
  }
}
