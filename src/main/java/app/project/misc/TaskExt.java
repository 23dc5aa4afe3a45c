/*
 * Runs background jobs so that only one instance per type-and-tag key is live at a time. runSingle
 * builds the key with computeTaskTag and returns the running job's task if the key is already in
 * runningTaskMap. Otherwise it reflects a matching public constructor, records the instance and
 * starts it through executeInternal. A subclass's execute returns a task whose result is an
 * optional Runnable; when the task finishes, the key is freed and that Runnable runs on the UI
 * thread. NETWORK_EXECUTOR is a shared bounded pool for subclasses' work.
 */
package app.project.misc;

import android.annotation.SuppressLint;
import android.os.Build;

import bolts.Continuation;
import bolts.Task;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskExt {
    /**
     * Serves as both core and maximum size, so up to 64 threads run and further jobs wait in the
     * queue.
     */
    public static final int NETWORK_POOL_SIZE = 64;

    public static final long KEEP_ALIVE_TIME = 1; // seconds

    /**
     * An entry exists from runSingle's insert until the job's continuation removes it, which is
     * what isActive reports.
     */
    protected static ConcurrentHashMap<String, TaskExt> runningTaskMap = new ConcurrentHashMap<>();

    protected Task<Void> taskInternal;

    protected String taskTag;

    public static final ExecutorService NETWORK_EXECUTOR = newFixedThreadPool(NETWORK_POOL_SIZE);

    /**
     * Subclasses start their work here and return a task whose result, if non-null, is run on the
     * UI thread after completion.
     */
    public abstract Task<Runnable> execute();

    /**
     * The tag is removed before the error is rethrown or the Runnable runs, so a Runnable that
     * calls runSingle again with the same key starts a new job instead of getting this finished
     * one.
     */
    protected Task<Void> executeInternal(final String taskTag) {
        this.taskTag = taskTag;
        taskInternal = execute()
                .continueWith(new Continuation<Runnable, Void>() {
                    @Override
                    public Void then(Task<Runnable> task) throws Exception {
                        Runnable afterRunnable = task.getResult();

                        runningTaskMap.remove(taskTag);

                        // A failed job fails the returned task too, once its tag is freed.
                        if (task.isFaulted()) {
                            throw task.getError();
                        }

                        if (afterRunnable != null) {
                            afterRunnable.run();
                        }

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
        return taskInternal;
    }

    protected Task<Void> getTaskInternal() {
        return taskInternal;
    }

    /**
     * allowCoreThreadTimeOut exists only from API level 9, so older releases keep their idle core
     * threads.
     */
    @SuppressLint("NewApi")
    protected static void allowCoreThreadTimeout(ThreadPoolExecutor executor, boolean value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            executor.allowCoreThreadTimeOut(value);
        }
    }

    /**
     * Core size equals max and the LinkedBlockingQueue is unbounded, so the pool never grows past
     * poolSize; the core timeout lets idle threads end after KEEP_ALIVE_TIME, so an unused pool
     * holds no threads.
     */
    public static ExecutorService newFixedThreadPool(int poolSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        TaskExt.allowCoreThreadTimeout(executor, true);
        return executor;
    }

    /**
     * Example: type app.x.Foo with tag 7 gives app.x.Foo:7, while a null tag or one whose string
     * is empty gives app.x.Foo, so those two cases share a key.
     */
    public static final String computeTaskTag(Class<? extends TaskExt> taskType, Object tag) {
        String tagStr = (tag == null ? "" : String.valueOf(tag));
        return (tagStr.length() == 0
                ? taskType.getName()
                : taskType.getName() + ":" + tagStr);
    }

    public static final Task<Void> runSingle(final Class<? extends TaskExt> taskType) {
        return runSingle(taskType, null);
    }

    /**
     * The parameters are used only when no job with the key is running, so a second call with
     * other parameters gets the first job's task. A constructor failure becomes a
     * RuntimeException, which faults the returned task.
     */
    public static final Task<Void> runSingle(final Class<? extends TaskExt> taskType, final Object tag, final Object... taskParams) {
        // Starting from a completed task moves the map check onto the UI thread, so the check and
        // insert cannot interleave with another runSingle or with the removal in executeInternal.
        return Task.<Void>forResult(null)
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        Task<Void> taskInternal;

                        final String taskTag = computeTaskTag(taskType, tag);

                        TaskExt runningTaskInst = runningTaskMap.get(taskTag);

                        if (runningTaskInst != null) {
                            // already running, return Task of running instance
                            taskInternal = runningTaskInst.getTaskInternal();
                        } else {
                            // not running, create new task instance
                            final TaskExt taskInst;

                            try {
                                Constructor<? extends TaskExt> taskConstructor = findConstructor(taskType, taskParams);
                                taskInst = taskConstructor.newInstance(taskParams);
                            } catch (Exception ex) {
                                throw new RuntimeException(ex);
                            }

                            runningTaskMap.put(taskTag, taskInst);
                            taskInternal = taskInst.executeInternal(taskTag);
                        }

                        return taskInternal;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    public static final boolean isActive(Class<? extends TaskExt> taskType) {
        return isActive(taskType, null);
    }

    /**
     * The map is concurrent, so this can be read from any thread; true only means the entry
     * existed at that moment.
     */
    public static final boolean isActive(Class<? extends TaskExt> taskType, Object tag) {
        final String taskTag = computeTaskTag(taskType, tag);
        return (runningTaskMap.containsKey(taskTag));
    }

    /**
     * Takes the first public constructor in getConstructors order whose arity matches and whose
     * every parameter accepts its argument. Null fits any reference type but no primitive, and a
     * boxed value fits only its own primitive. Example: an Integer argument fits int or Number,
     * but not long. Throws NoSuchMethodException when no constructor fits.
     */
    protected static Constructor<? extends TaskExt> findConstructor(Class<? extends TaskExt> taskType, Object[] params)
            throws NoSuchMethodException {
        Constructor<? extends TaskExt> result = null;
        Constructor<?>[] constructors = taskType.getConstructors();

        // A null array is treated as no arguments.
        params = (params == null ? new Object[0] : params);
        final int paramsLen = params.length;
        nextConstructor: for (Constructor<?> ctor : constructors) {
            Class<?>[] ctorParams = ctor.getParameterTypes();
            int ctorParamsLen = ctorParams.length;
            if (ctorParamsLen != paramsLen) {
                continue;
            }

            for (int i = 0; i < ctorParamsLen; i++) {
                Class<?> ctorParam = ctorParams[i];
                Object param = params[i];
                if (param == null && ctorParam.isPrimitive()) {
                    continue nextConstructor;
                }
                if (param == null) {
                    // null fits any reference type
                    continue;
                }

                Class<?> paramClass = param.getClass();
                if (!ctorParam.isAssignableFrom(paramClass)) {
                    if (!ctorParam.isPrimitive()) {
                        continue nextConstructor;
                    }
                    // allow boxed arguments for primitive parameters
                    if (!((byte.class.equals(ctorParam) && Byte.class.equals(paramClass)) ||
                            (short.class.equals(ctorParam) && Short.class.equals(paramClass)) ||
                            (int.class.equals(ctorParam) && Integer.class.equals(paramClass)) ||
                            (long.class.equals(ctorParam) && Long.class.equals(paramClass)) ||
                            (float.class.equals(ctorParam) && Float.class.equals(paramClass)) ||
                            (double.class.equals(ctorParam) && Double.class.equals(paramClass)) ||
                            (char.class.equals(ctorParam) && Character.class.equals(paramClass)) ||
                            (boolean.class.equals(ctorParam) && Boolean.class.equals(paramClass)))) {
                        continue nextConstructor;
                    }
                }
            }

            // The cast holds because every candidate came from taskType.getConstructors().
            result = (Constructor<? extends TaskExt>) ctor;
            break;
        }

        if (result == null) {
            throw new NoSuchMethodException("<init> " + Arrays.toString(params));
        }

        return result;
    }
}
