// Stand-in for the maker's library, written for this project: one process of the system and its CPU times in ms.
package art.library.utils.windows;

public class SystemProcess {

    public long pid;
    public long lpKernelTime;
    public long lpUserTime;
}
