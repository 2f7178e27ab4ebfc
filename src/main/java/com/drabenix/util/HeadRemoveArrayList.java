package com.drabenix.util;

import java.util.LinkedList;

/**
 * A list used as a queue, whose removal at the head takes constant time.
 */
public class HeadRemoveArrayList extends LinkedList
{
}
