package model

/**
 * Marks a stored planner item (Exam implements it).
 */
interface Item
