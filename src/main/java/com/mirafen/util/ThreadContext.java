/*
 * Working context for a group of objects: a reentrant lock owned by one thread at a time, pools of
 * reusable CharScanner objects, code-page-based format objects, scratch values for number
 * formatting, a per-class instance cache, and a slot array indexed by globally issued ids. Named
 * contexts are kept in a static singly linked registry. setName moves a chart model between
 * contexts by removing it from this one and adding it to the target, and carries over the lock
 * holds the calling thread had here. registryLock and the static synchronized link and unlink
 * guard the registry, and idLock guards the id counter.
 */
package com.mirafen.util;

import java.util.Date;
import java.util.Hashtable;

public final class ThreadContext extends ObjectList implements Copyable2
{
    /**
     * One pool shared by every context that calls initPool.
     */
    private static ThreadPool sharedPool;
    private ThreadPool pool;
    private String name;
    // list of all named contexts
    private static ThreadContext listHead;
    private ThreadContext next;
    /**
     * Number of threads blocked in lock; it is changed only inside synchronized(this).
     */
    private int waiters;
    /**
     * Nesting depth of the owner thread's lock calls.
     */
    private int holdCount;
    private Thread owner;
    private static final Object registryLock = new Object();
    /**
     * Stack, linked through peer, of recycled scanners whose chars were dropped; the obtain
     * methods other than obtainText draw from it.
     */
    private CharScanner freeScanners;
    /**
     * Stack, linked through peer, of recycled shared scanners; obtainText draws from it.
     */
    private CharScanner pinnedScanners;
    Date created;
    CellContext sample;
    CharBuffer buffer;
    DateTimeValue dateTime;
    RoundedValue rounded;
    public DateTimeValue clock;
    private RoundedValue scratchRounded;
    FormatFlags[] spare = { new FormatFlags(), new FormatFlags(), new FormatFlags(), new FormatFlags() };
    private Hashtable cache;
    private int waitCode;
    private int code;
    private final short shortCode;
    private short flags;
    private final FormatTable lock;
    private final NumberFormatSection formatter;
    private final KeyedEntryList bzList;
    private static final Object idLock = new Object();
    private static int idCounter;
    /**
     * Indexed by ids from nextId; starts with 32 entries and grows in setSlot.
     */
    private Object[] slots;

    public ThreadContext()
    {
        this( 0, 0 );
    }


    /**
     * f1 requests the code page and f2 the wait code; 0 selects CodePageUtil's default for either.
     */
    public ThreadContext( int f1, int f2 )
    {
        created = new Date();
        sample = new CellContext();
        buffer = new CharBuffer();
        dateTime = new DateTimeValue();
        rounded = new RoundedValue();
        clock = new DateTimeValue();
        scratchRounded = new RoundedValue();
        slots = new Object[ 32 ];
        flags = 2;
        // The backend is initialized before the code-page queries below use it.
        CodePageUtil.initBackend();
        bzList = new KeyedEntryList( 16 );
        waitCode = ( f2 != 0 ? f2 : CodePageUtil.getDefaultCode() );
        int requested = ( f1 != 0 ? f1 : CodePageUtil.getDefaultCode() );
        // A requested code that cannot be loaded falls back to the fixed code 1415342.
        code = ( CodePageUtil.isLoadable( requested ) ? requested : 1415342 );
        // The format table and formatter are built from the final wait and code values, so they
        // must come after the fallback above.
        lock = createHandle( waitCode, code );
        formatter = createFormatter( waitCode, code );
        shortCode = CodePageUtil.toShortCode( code );
    }


    public final synchronized void runOn( report.ChartModel thatModel )
    {
        // Runs under this object's monitor: the model joins this context's item list and is
        // pointed at this context.
        super.addItem( thatModel );
        thatModel.setFormat( this );
    }


    private static synchronized void link( ThreadContext context )
    {
        // Pushes the context onto the front of the registry.
        context.next = listHead;
        listHead = context;
    }


    public final void formatValue( double value, CharBuffer e_, int layer )
    {
        scratchRounded.formatTo( value, e_, layer );
    }


    public final void checkWaiters() throws InterruptedException
    {
        // Throws when at least one thread is blocked waiting for this context's lock.
        if( waiters > 0 )
        {
            throw new InterruptedException();
        }
    }


    public final void clearFreeLists()
    {
        // Drops both scanner pools; scanners already handed out are unaffected.
        pinnedScanners = null;
        freeScanners = null;
    }


    // Reentrant lock held by a single owner thread
    public final void lock()
    {
        Thread thisThread;
        // The owner re-enters by raising holdCount without synchronizing. Other threads wait on
        // this object's monitor until owner is null; an interrupt is swallowed and the wait
        // retries, so lock never throws.
        if( ( thisThread = Thread.currentThread() ) == owner )
        {
            holdCount++;
            return;
        }
        // The owner is rechecked after every wakeup, because a woken thread can find the lock
        // taken again by another thread.
        for( ;; )
        {
            synchronized( this )
            {
                if( owner != null )
                {
                    try
                    {
                        // waiters counts blocked threads so that unlock notifies only when someone
                        // is waiting.
                        waiters++;
                        wait();
                    }
                    catch( InterruptedException ex )
                    {}
                    finally
                    {
                        waiters--;
                    }
                    continue;
                }
                owner = thisThread;
                holdCount = 1;
            }
            return;
        }
    }


    public final void unlock()
    {
        // Must be called by the owner; the last release clears owner and wakes one waiter.
        // Example: lock, lock, unlock moves the count 1, 2, 1, and the lock stays held.
        if( --holdCount == 0 )
        {
            synchronized( this )
            {
                owner = null;
                if( waiters != 0 )
                {
                    notify();
                }
            }
        }
    }


    public final String getName()
    {
        return name;
    }


    public final CharScanner obtainString()
    {
        // Pops a recycled scanner from the free stack and detaches it, or makes a new one when the
        // stack is empty.
        CharScanner qc = freeScanners;
        if( qc != null )
        {
            freeScanners = qc.peer;
            qc.peer = null;
            return qc;
        }
        return new CharScanner();
    }


    public final CharScanner obtainFrom( CharBuffer buffer )
    {
        CharScanner qc = obtainString();
        qc.setSource( buffer );
        return qc;
    }


    public final CharScanner obtainRange( CharScanner range, int start, int length )
    {
        CharScanner qc = obtainString();
        qc.setChars( range.chars, start, length );
        return qc;
    }


    public final CharScanner obtainText( String src )
    {
        // Text scanners come from the pinned stack instead of the free stack.
        CharScanner qc = pinnedScanners;
        if( qc != null )
        {
            pinnedScanners = qc.peer;
            qc.peer = null;
        }
        else
        {
            qc = new CharScanner();
        }
        qc.setText( src );
        return qc;
    }


    public final CharScanner obtainChars( char[] chars, int start, int length )
    {
        CharScanner qc = obtainString();
        qc.setChars( chars, start, length );
        return qc;
    }


    // One shared instance per class name
    public final Object getCached( String className )
    {
        // Instances are keyed by Class and created once with the no-argument constructor; any
        // failure, including an unknown class name, becomes an Error naming the class.
        Class clazz = null;
        try
        {
            clazz = Class.forName( className );
            if( cache == null )
            {
                cache = new Hashtable();
            }
            Object instance = cache.get( clazz );
            if( instance == null )
            {
                cache.put( clazz, instance = clazz.newInstance() );
            }
            return instance;
        }
        catch( Throwable ex )
        {
            throw new Error( clazz != null ? clazz.toString() : className );
        }
    }


    public final ThreadPool getThreadPool()
    {
        return pool;
    }


    public final boolean isOwner()
    {
        return owner == Thread.currentThread();
    }


    public final void formatValueClean( double value, CharBuffer e_, int layer )
    {
        // Clears the buffer first, so it holds only this value afterwards.
        e_.flush2();
        scratchRounded.formatTo( value, e_, layer );
    }


    public final void release( CharScanner qc )
    {
        // Shared scanners keep their chars and go to the pinned stack used by obtainText; others
        // drop their chars and go to the free stack used by the other obtain methods.
        if( qc.shared )
        {
            qc.peer = pinnedScanners;
            pinnedScanners = qc;
        }
        else
        {
            qc.chars = null;
            qc.peer = freeScanners;
            freeScanners = qc;
        }
    }


    public final synchronized void runWith( report.ChartModel model )
    {
        // Detaches and removes the model, then drops this context from the registry once a named
        // context has no models left.
        model.setFormat( (ThreadContext) null );
        super.removeItem( model );
        if( size == 0 && name != null )
        {
            unlink( this );
        }
    }


    private static synchronized void unlink( ThreadContext context )
    {
        if( listHead == context )
        {
            listHead = context.next;
        }
        else
        {
            ThreadContext current;
            // Walks to the predecessor of the context. Precondition: the context is in the
            // registry, otherwise the walk runs off the end of the list.
            for( current = listHead; current.next != context; current = current.next )
            {}
            current.next = context.next;
        }
        context.next = null;
    }


    public final void restoreHold( int holds )
    {
        // Re-acquires the lock and raises the count by holds minus one, undoing releaseHold.
        // Example: for a thread that does not own the lock, holds 3 gives 1 from lock and then 1 +
        // 2 = 3. Zero or a negative value does nothing.
        if( holds > 0 )
        {
            lock();
            holdCount += holds - 1;
        }
    }


    // Moves the model to the context registered under the given name, creating it if needed
    public final void setName( String newName, report.ChartModel model )
    {
        // An empty name is treated as null. With a name, the registry is searched for it. If no
        // context has it, this context takes the name when its only model is the one being moved;
        // otherwise a new named context is registered. Without a name, a named context that has
        // only this model loses its name and leaves the registry; otherwise the model goes to a
        // new unnamed context.
        ThreadContext target = this;
        if( newName != null && newName.length() == 0 )
        {
            newName = null;
        }
        if( newName != null )
        {
            synchronized( registryLock )
            {
                target = listHead;
                while( true )
                {
                    if( target == null )
                    {
                        if( size == 1 )
                        {
                            target = this;
                            if( this.name == null )
                            {
                                link( this );
                            }
                            this.name = newName;
                        }
                        else
                        {
                            target = new ThreadContext();
                            link( target );
                            target.name = newName;
                        }
                        break;
                    }
                    if( target.name.equals( newName ) )
                    {
                        break;
                    }
                    target = target.next;
                }
            }
        }
        else if( this.name != null )
        {
            synchronized( registryLock )
            {
                if( size == 1 )
                {
                    this.name = null;
                    unlink( this );
                }
                else
                {
                    target = new ThreadContext();
                }
            }
        }
        if( target != this )
        {
            // The target is locked once for the move itself; the finally clause below gives that
            // hold back.
            target.lock();
            try
            {
                runWith( model );
                // This context's holds pass to the target. Example: with 2 holds here, the target
                // goes 1, then 2 with the second lock, then 2 + 1 = 3, and the finally unlock
                // leaves 2.
                int holds = releaseHold();
                if( holds > 0 )
                {
                    target.lock();
                    target.holdCount += holds - 1;
                }
                target.runOn( model );
            }
            finally
            {
                target.unlock();
            }
        }
    }


    public final int releaseHold()
    {
        int holds = 0;
        // Releases the lock in one step by forcing holdCount to 1 before unlock, and returns the
        // previous depth. Returns 0 without changing anything when the caller is not the owner.
        if( owner == Thread.currentThread() )
        {
            holds = holdCount;
            holdCount = 1;
            unlock();
        }
        return holds;
    }


    public final void initPool()
    {
        // Points this context at the static shared pool and creates that pool, with arguments 1
        // and 64, if it does not yet exist.
        if( pool == null )
        {
            if( sharedPool == null )
            {
                synchronized( ThreadContext.class )
                {
                    sharedPool = new ThreadPool( 1, 64 );
                }
            }
            pool = sharedPool;
        }
    }


    public final FormatTable getLock()
    {
        return lock;
    }


    public final FormatTable createHandle( int wait, int format )
    {
        return CodePageUtil.createFormat( this, wait, format );
    }


    public final NumberFormatSection createFormatter( int wait, int format )
    {
        return CodePageUtil.createStyle( this, wait, format );
    }


    public final NumberFormatSection getFormatter()
    {
        // Builds a new style with codes 0, 0 on every call instead of returning the formatter
        // field made in the constructor.
        return CodePageUtil.createStyle( this, 0, 0 );
    }


    public final int getWait()
    {
        return waitCode;
    }


    final public int getCodePage()
    {
        return code;
    }


    public final KeyedEntry findExact( int row, int column, int tag )
    {
        return bzList.findExact( row, column, tag );
    }


    public final void add( KeyedEntry bz )
    {
        bzList.add( bz );
    }


    public final short getFlags()
    {
        return flags;
    }


    final static int nextId()
    {
        // Ids are global to all contexts and start at 0.
        synchronized( idLock )
        {
            return idCounter++;
        }
    }


    final Object getSlot( int ss )
    {
        // An id beyond the current array yields null instead of throwing.
        return ss >= slots.length ? (Object) null : slots[ ss ];
    }


    // Grows the slot array to cover all ids handed out so far
    final Object setSlot( int ss, Object o )
    {
        // Doubles the length until it reaches idCounter; example: 32 slots and idCounter 100 give
        // 64, then 128. Assumes ss was issued by nextId, so that it is below idCounter and fits
        // the new length.
        if( ss >= slots.length )
        {
            int newLength;
            for( newLength = slots.length * 2; idCounter > newLength; newLength *= 2 );
            Object[] grown = new Object[newLength];
            System.arraycopy( slots, 0, grown, 0, slots.length );
            slots = grown;
        }
        slots[ ss ] = o;
        return o;
    }

    // Appends a number as the General format writes it (formula2.FunctionRegistryB's complex numbers)
    public final void formatDouble( double value, CharBuffer out, int flags )
    {
        // Uses the rounded scratch value, not the scratchRounded one used by formatValue and
        // formatValueClean.
        rounded.formatTo( value, out, flags );
    }

    // The settings of the machine this context formats for (the paper of a new print setup)
    public final com.mirafen.AppContext getDefaults()
    {
        // Reads the settings from the current application context rather than from any field of
        // this context.
        return com.mirafen.AppContext.current.getSettings();
    }
}
