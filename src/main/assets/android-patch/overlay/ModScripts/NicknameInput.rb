# Placeholder: stands in for the game's Android keyboard script NicknameInput.rb.
