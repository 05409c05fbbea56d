/*
 * A list model that runs work while holding a lockable ThreadContext and keeps a registration
 * name, key and first-run timestamp in a properties file in the user's home directory. Calls to
 * flushBuffers and applyTo lock a context, and finish releases the one flushBuffers locked. The
 * calls register, isLicensed and isExpired all pass through loadSettings, which reads the file
 * once into a static Properties object shared by every instance. The saveSettings method writes
 * that object back and adds the runtime stamp on the first save.
 */
package report;

import com.mirafen.util.ObjectList;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.TrialLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class ChartModel extends ObjectList
{
    /**
     * Stays null until setFormat is called, so getFormat, flushBuffers, finish and applyFormat
     * need a format to have been set first.
     */
    private ThreadContext context;
    private LicenseInfo licenseInfo;
    private boolean licensed;
    /**
     * Shared by all instances; null means the file has not been read yet in this process.
     */
    static Properties settings = null;

    public ChartModel()
    {
        // Every construction calls the trial notice.
        TrialLicense.trialNotice();
    }

    public ThreadContext getFormat()
    {
        return context;
    }

    public void flushBuffers()
    {
        // Returns while still holding the lock, and the caller must release it with finish. If
        // setFormat swaps the context between getFormat and lock, the stale one is unlocked and
        // the loop retries, so the lock held always belongs to the installed context.
        while (true)
        {
            ThreadContext format = getFormat();
            format.lock();
            if (format == getFormat())
                break;
            format.unlock();
        }
    }

    public final void applyTo(ThreadContext format)
    {
        // A null argument gets a fresh context. The lock is held around runOn and released in
        // finally, even when runOn throws, and the exception is printed rather than rethrown.
        if (format == null)
            format = new ThreadContext();
        format.lock();
        try
        {
            format.runOn(this);
            return;
        }
        catch (Exception exp)
        {
            System.out.println(exp);
            return;
        }
        finally
        {
            format.unlock();
        }
    }

    public final void applyFormat()
    {
        // Runs on the stored context without taking its lock.
        context.runWith(this);
    }

    public void finish()
    {
        getFormat().unlock();
    }

    public void setFormat(ThreadContext format)
    {
        this.context = format;
    }

    //===========LICENSING==============

    public final void register(String userName, String userKey)
    {
        licenseInfo = new KeyDecoder().decode(userName, userKey);
        // The licence counts as valid only when exactly one of the start and end dates is set: a
        // start with no end passes, but both set, or neither set, fails.
        licensed = ((licenseInfo != null) && (((licenseInfo.getStartDate() == null) && (licenseInfo.getEndDate() != null)) || ((licenseInfo.getStartDate() != null) && (licenseInfo.getEndDate() == null))));
        // If the file is not yet loaded, loadSettings may call register again with the stored
        // pair. That inner call finds settings already set, so the recursion stops after one
        // level.
        loadSettings();
        settings.setProperty("user", userName);
        settings.setProperty("userkey", userKey);
        try
        {
            // A failed save is only printed, and the in-memory licence state still stands.
            saveSettings();
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    public final boolean isLicensed()
    {
        // Loads only while no licence has been decoded. Once settings exists, loadSettings does
        // nothing, so later calls just return the flag.
        if (licenseInfo == null)
            loadSettings();

        return licensed;
    }

    public final boolean isExpired()
    {
        boolean expired = false;

        loadSettings();
        final String RUNTIMEKEYNAME = "runtime";
        String runtime = settings.getProperty(RUNTIMEKEYNAME);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd hh mm ss");
        try
        {
            // First run with no stamp: saveSettings records the current time and reports not
            // expired.
            if (runtime == null)
            {
                this.saveSettings();
                return (expired);
            }
            //the first recorded runtime
            Date date_lastruntime = formatter.parse(runtime);

            //current runtime
            Date date_currentruntime = new Date();
            // Each time is truncated to whole seconds before subtracting. A gap of 1296001 seconds
            // gives expired, and exactly 1296000 does not.
            long seconds = (date_currentruntime.getTime() / 1000) - (date_lastruntime.getTime() / 1000);

            //expired once more than 15 days have passed since the first recorded run
            expired = (seconds > 1296000);
        }
        catch (Exception e)
        {
            // An unparsable stamp counts as expired and is removed in memory only, so the next
            // saveSettings writes a fresh one.
            expired = true;
            settings.remove(RUNTIMEKEYNAME);
        }
        return (expired);
    }

    private final String getHomeDirectory()
    {
        // A "home" system property overrides user.home.
        String path = System.getProperty("home");
        if (path == null)
            path = System.getProperty("user.home");
        return (path);
    }

    private void loadSettings()
    {
        if (settings == null)
        {
            settings = new Properties();
            try
            {
                File config = new File(getHomeDirectory() + File.separator + ".mirafen");
                if (config.exists())
                {
                    FileInputStream stream = new FileInputStream(config);
                    settings.load(stream);
                    stream.close();
                }
                String sUsername = settings.getProperty("user");
                String sKey = settings.getProperty("userkey");
                // Both values are needed to re-register. A missing or unreadable file leaves the
                // licence unset.
                if ((sUsername != null) && (sKey != null))
                    register(sUsername, sKey);
            }
            catch (Exception e)
            {
                // Settings stays assigned even after a failure, so the load is not retried.
                licensed = false;
            }
        }
    }

    private void saveSettings() throws IOException
    {
        // Nothing is written before the first load.
        if (settings == null)
            return;
        String fileName = ".mirafen";
        final String RUNTIMEKEYNAME = "runtime";
        String runtime = settings.getProperty(RUNTIMEKEYNAME);
        // The stamp is set only once and kept on later saves, so isExpired measures from the first
        // save.
        if (runtime == null)
        {
            Date currentDate = new Date();
            SimpleDateFormat formatter =
                    new SimpleDateFormat("yyyy MM dd hh mm ss");
            String dateString = formatter.format(currentDate);
            settings.setProperty(RUNTIMEKEYNAME, dateString);
        }
        // Every key is copied into a fresh Properties, which is the object written to disk.
        Properties test = new Properties();
        Enumeration enumer = settings.propertyNames();
        while (enumer.hasMoreElements())
        {
            String key = (String) enumer.nextElement();
            test.setProperty(key, settings.getProperty(key));
        }
        FileOutputStream stream = new FileOutputStream(getHomeDirectory() + File.separator + fileName);
        test.store(stream, null);
        stream.close();
    }
}
