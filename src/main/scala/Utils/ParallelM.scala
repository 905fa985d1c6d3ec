package Utils

/**
 * Adds no members to ParallelMio.
 */
trait ParallelM extends ParallelMio
