/*
 * Logs the chat commands of players holding the mysql.log or mysql.admin permission into a MySQL
 * table, and lets admins run console commands. onEnable loads the config, registers this class as
 * its own event listener and the two permissions, then connects once to create the mysql_logs
 * table and disconnects. Each logged command opens a new connection through Connect, inserts a row
 * through the parameterized PreCommand, and closes it with Disconnect. All database helpers share
 * the single connection field, so a helper can only run after Connect has set it.
 */
package mysql.logs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	/**
	 * Shared by every helper; it is replaced on each Connect and stays null until the first
	 * successful connect.
	 */
	private Connection connection;
	
	public Permission mysqllog = new Permission("mysql.log");
    public Permission mysqladmin = new Permission("mysql.admin");  
	/**
	 * Order matters here: the broadcast task is scheduled first, then config defaults are written
	 * to disk before Connect reads Host, Data, User and Pass from them.
	 */
	public void onEnable() {
		ad();
		//load config
		this.getConfig().options().copyDefaults(true);
		saveConfig();
		//connect to main listeners
		getServer().getPluginManager().registerEvents(this,this);
		//tell the console it worked
		System.out.println("[MySQL_Logs] was loaded successfully");
		//add perms
		PluginManager pm = getServer().getPluginManager();
		pm.addPermission(mysqllog);
		pm.addPermission(mysqladmin);
		
		//connect to the mysql database
		Connect();
		// The table is created only when the connection opened; otherwise enabling still finishes
		// without it.
		if (this.isConnected()) {
			//tell the console it worked
			System.out.println("[MySQL_Logs] Connected to from database");
			//create mysql logs table if missing
			PreCommand("CREATE TABLE IF NOT EXISTS `mysql_logs` ("
					+ "`ID` int(10) NOT NULL AUTO_INCREMENT,"
					+ "`Username` varchar(50) NOT NULL,"
					+ "`UUID` varchar(100) NOT NULL,"
					+ "`Commad` varchar(70) NOT NULL,"
					+ "`Time` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"
						+ "PRIMARY KEY (`ID`)"
					+ ") ENGINE=InnoDB DEFAULT CHARSET=latin1 AUTO_INCREMENT=1 ;");
		} else {
			System.err.println("[MySQL_Logs] Unable to connect to the database");
		}
		//close the connection for safty purpose
		Disconnect() ;
		System.out.println("[MySQL_Logs] Disconnected from the database") ;
		
	}
	 /**
	  * Builds a URL from the Host and Data config values with the port fixed at 3306. A missing
	  * driver class is only reported, and the connection attempt still runs. On a failed connect
	  * the field keeps its previous value.
	  */
	 public void Connect()
	    {
		 try {
				Class.forName("com.mysql.jdbc.Driver");
			} catch (ClassNotFoundException e1) {
				System.err.println("[MySQL_Logs] Error 01") ;
				System.err.println("[MySQL_Logs] Required classes are missing!") ;
				e1.printStackTrace();
			} 
	        String url = "jdbc:mysql://" + this.getConfig().getString("Host") + ":3306/" + this.getConfig().getString("Data") + "?autoReconnect=true";
	        try {
	            connection = DriverManager.getConnection(url, this.getConfig().getString("User"), this.getConfig().getString("Pass"));
	        } catch (SQLException e) {
 	            System.err.println("[MySQL_Logs] Error 02") ;
 	            System.err.println("[MySQL_Logs] An error has occurred during the connection!") ;
	            e.printStackTrace();
	        }
	    }
	    
	    /**
	     * Closing is skipped when the field is null or already closed, so calling this twice only
	     * prints the "already disconnected" message the second time.
	     */
	    public void Disconnect() {
	        try {
	            if (connection != null && !connection.isClosed()) {
	                connection.close();
	                System.out.println("[MySQL_Logs] The connection to the MySQL server was successfully disconnected!") ;
	            } else {
	                System.out.println("[MySQL_Logs] The connection is already disconnected!") ;
	            }
	        } catch (SQLException e) {
	            System.err.println("[MySQL_Logs] Error 03") ;
	            System.err.println("[MySQL_Logs] An error occurred while disconnecting the connection!") ;
	            e.printStackTrace();
	        }
	    }  
	    /**
	     * Returns false for a null field, a closed connection, or an SQLException while checking.
	     */
	    public boolean isConnected() {
	        try {
	            if (connection != null && !connection.isClosed())
	                return true;
	        } catch (SQLException e) {
	            System.err.println("[MySQL_Logs] Error 02") ;
	            System.err.println("[MySQL_Logs] An error has occurred during the connection!") ;
	            e.printStackTrace();
	        }
	        return false;
	    }
	    /**
	     * The Statement is left open because closing it would also close the returned ResultSet
	     * under JDBC rules. The method returns null when the query fails.
	     */
	    public ResultSet GetResult(String command) {
	        try {
	            if (connection.isClosed()) {
	                this.Connect();
	            }
	            Statement st = connection.createStatement();
	            st.executeQuery(command);
	            return st.getResultSet();
	        } catch (SQLException e) {
	            System.err.println("[MySQL_Logs] Error 04") ;
	            System.err.println("[MySQL_Logs] An error occurred while executing the command!") ;
	            e.printStackTrace();
	            return null;
	        }
	    }
	    /**
	     * Runs the raw SQL text as an update with no parameter binding, reconnecting first if the
	     * connection was closed.
	     */
	    public void ExecuteCommand(String command) {
	        try {
	            if (connection.isClosed()) {
	                this.Connect();
	            }
	            Statement st = connection.createStatement();
	            st.executeUpdate(command);

	        } catch (SQLException e) {
	            System.err.println("[MySQL_Logs] Error 04") ;
	            System.err.println("[MySQL_Logs] An error occurred while executing the command!") ;
	            e.printStackTrace();
	        }
	    }
	    /**
	     * Prepares and runs a statement without parameters; used for the CREATE TABLE at startup.
	     */
	    public void PreCommand(String command) {
	        try {
	            if (connection.isClosed()) {
	                this.Connect();
	            }
	            PreparedStatement st = connection.prepareStatement(command);
	            st.executeUpdate();
	            
	            } catch (SQLException e) {
	            System.err.println("[MySQL_Logs] Error 04") ;
	            System.err.println("[MySQL_Logs] An error occurred while executing the command!") ;
	            e.printStackTrace();
	        }
	    }  
	    // runs a parameterized statement, binding the values to its placeholders in order
	    public void PreCommand(String command, String... values) {
	        try {
	            if (connection.isClosed()) {
	                this.Connect();
	            }
	            PreparedStatement st = connection.prepareStatement(command);
	            // JDBC placeholders are 1-based, so values[0] binds to the first "?", and every
	            // value is bound as a string.
	            for (int i = 0; i < values.length; i++) {
	                st.setString(i + 1, values[i]);
	            }
	            st.executeUpdate();
	            
	            } catch (SQLException e) {
	            System.err.println("[MySQL_Logs] Error 04") ;
	            System.err.println("[MySQL_Logs] An error occurred while executing the command!") ;
	            e.printStackTrace();
	        }
	    }  
	    @SuppressWarnings("deprecation")
		@EventHandler 
	    public void onkick(PlayerKickEvent e) {
	    	Player player = e.getPlayer();
			System.err.println(ChatColor.RED + player.getName() + " Was kicked for " + e.getReason() + "!") ;
	    }
	    @SuppressWarnings("deprecation")
	    @EventHandler 
	    public void onCmd(PlayerCommandPreprocessEvent e) {
	        Player player = e.getPlayer();
        
	    	// Players without either permission are not logged at all and no connection is opened
	    	// for them.
	    	if (player.hasPermission("mysql.log") || player.hasPermission("mysql.admin")) {
	    		//connect to the mysql database
	    		Connect();
	    		if (this.isConnected()) {
	    			//tell the console it worked
	    			System.out.println("[MySQL_Logs] Connected to from database");
	    			//log the command in the database
	    			PreCommand("INSERT INTO  `mysql_logs` (`ID` ,`Username` ,`UUID` ,`Commad` ,`Time`) VALUES (NULL , ?, ?, ?, CURRENT_TIMESTAMP);",
	    		                  player.getName(), String.valueOf(player.getUniqueId()), e.getMessage().substring(0, Math.min(70, e.getMessage().length())));
	    		                // When notify_users is true the player sees the full message, not
	    		                // the truncated text that was stored.
	    		                if (getConfig().getBoolean("notify_users") == true) {
	    		                  player.sendMessage(ChatColor.GREEN + "[MySQL_Logs] Your command has been logged: " + e.getMessage()) ;
	    		                }
	    		} else {
	    			System.err.println("[MySQL_Logs] Unable to connect to the database");
	    		}
	    		//close the connection for safty purpose
	    		Disconnect() ;
	    		System.out.println("[MySQL_Logs] Disconnected from the database") ;
	    	}
		   }
	    @SuppressWarnings("deprecation")
		public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
	    	  if(cmd.getName().equalsIgnoreCase("mlhelp")){
	    		  sender.sendMessage(ChatColor.BLUE + "[MySQL_Logs] Plugin Version: 1.1");
	    		  sender.sendMessage(ChatColor.AQUA + "[MySQL_Logs] Plugin was made by ExampleAuthor");
	    		  sender.sendMessage(ChatColor.GOLD + "[MySQL_Logs] Want a cheap server hosting? Why do you not try hosting.example?");
	    		  sender.sendMessage(ChatColor.BLUE + "[MySQL_Logs] Get the plugin from https://plugins.example/resources/mysql-logs/");
	    		  return true;
	    	  }
	    	  if(cmd.getName().equalsIgnoreCase("mlcmd")){
	    		  // Holders of either mysql.admin or mysql.* get through; everyone else is refused
	    		  // and false is returned.
	    		  if (!(sender.hasPermission("mysql.admin") || sender.hasPermission("mysql.*"))) {
		                sender.sendMessage(ChatColor.RED + "[MySQL_Logs] Access Denied");
		                return false;
		            }
		            String command = "" ;
		            if(args.length > 0) {
		            // Arguments are joined with a trailing space each, so ["say", "hi"] becomes
		            // "say hi " before being run as the console.
		            for(int i = 0; i < args.length; i++ ) {
		        command += args[i] + " ";
		     }
		     getServer().dispatchCommand(getServer().getConsoleSender(), command );
		     return true; 
		            }
		            // With no arguments nothing is dispatched, and returning false makes the
		            // server show the command's usage text.
		            return false;
	    	  }
	    	  return false; 
	    } 
	    public void ad(){
	        // Delay and period are both 6000 ticks, which is five minutes at the normal 20 ticks
	        // per second. The promotional line goes to every player and to the console.
	        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
	   
	            @Override
	            public void run() {
	            	Bukkit.broadcastMessage(ChatColor.GOLD + "[MySQL_Logs] Want a cheap server hosting? Why do you not try https://hosting.example");
	            	System.out.println(ChatColor.GOLD + "[MySQL_Logs] Want a cheap server hosting? Why do you not try https://hosting.example");
	            }
	        }, 6000, 6000);
	    }
	public void onDisable() {
		// Only an open connection is closed, so a plugin that logged nothing since startup skips
		// the disconnect message.
		if (this.isConnected()) {
			
			this.Disconnect();
		}
		//tell the console that it unloaded successfully
		System.out.println("[MySQL_Logs] was unloaded successfully");
	}
}
