// Stand-in for the Play services task source (not served here): only handed to the result callback;
// nothing of it is called.
package completion

class TaskSource
