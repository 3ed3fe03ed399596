# Placeholder: stands in for the game's Android keyboard script 3000_InputMenu.rb.
